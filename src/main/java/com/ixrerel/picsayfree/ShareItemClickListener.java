/*
 * Acts on the app picked in the share list, choosing what to do by the low byte of the entry's
 * flags. Kind 0 saves the image file. Kind 4 counts the click in preferences and starts the
 * entry's own intent. Kinds 1, 2 and 3 render the frames, save them to a URI and send it to the
 * chosen activity with ACTION_SEND, ACTION_ATTACH_DATA or a SEND_MSG action. Package-specific
 * sizes and extras are applied along the way. Every case except 0 and 4 then closes the panel and
 * may show a storage alert.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.Date;

final class ShareItemClickListener implements AdapterView.OnItemClickListener {
    final Editor editor;

    ShareItemClickListener(Editor editor) {
        this.editor = editor;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
        final ResolveItem entry = adapter.getEntry(position);
        if (entry != null) {
            // Only the low byte selects the kind; the bits above it are read as a click limit for
            // kind 4.
            final int flags = entry.flags & 0xff;
            if (flags == 0) {
                editor.saveImageFile((String) null, -1);
                return;
            }
            if (flags == 4) {
                final SharedPreferences prefs = editor.prefs;
                // The total and the separate exportClicks counter each rise by one, and the click
                // time is stored, all in one commit.
                int clicks = prefs.getInt("exportClicksTotal", 0);
                clicks += 1;

                SharedPreferences.Editor pe = prefs.edit();
                pe.putLong("exportClickTime", new Date().getTime());
                pe.putInt("exportClicksTotal", clicks);
                pe.putInt("exportClicks", prefs.getInt("exportClicks", 0) + 1);

                // the upper bits of the flags hold the click limit
                int limit = (entry.flags >>> 8);
                // A limit of 0 turns this off. For example, flags 0x0304 give kind 4 and limit 3,
                // so the third and later clicks set exportStatus to 0.
                if (limit > 0 && clicks >= limit) {
                    pe.putInt("exportStatus", 0);
                }
                pe.commit();

                // Without an intent the click is only counted. Otherwise the slots are prepared
                // and panel 0 is closed before launching, and a failed launch is ignored.
                if (entry.intent != null) {
                    editor.editorView.prepareAllSlots();
                    editor.closePanel(0, true);
                    try {
                        editor.startActivity(entry.intent);
                    } catch (Throwable e) {
                        // Ignore
                    }
                }
                return;
            }
            // Zero means no alert. Width and height start as the image size and may be replaced
            // for particular target packages below.
            int alertText = 0;
            int w = editor.imageWidth;
            int h = editor.imageHeight;
            ResolveInfo ri = entry.resolveInfo;
            // A kind outside 1 to 3, or an entry without activity info, skips sending and falls
            // through to closing the panel.
            if ((flags == 1 || flags == 2 || flags == 3) && ri != null && ri.activityInfo != null) {
                Intent intent = new Intent();
                if (flags == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                } else
                if (flags == 2) {
                    intent.setAction(Intent.ACTION_ATTACH_DATA);
                } else
                if (flags == 3) {
                    intent.setAction("android.intent.action.SEND_MSG");
                }

                ActivityInfo actInfo = ri.activityInfo;

                // The messaging package gets a fixed 480 by 320 image when the picture is wider
                // than tall, and 320 by 480 otherwise, so a square image is sent as 320 by 480.
                if ("com.android.mms".equals(actInfo.applicationInfo.packageName)) {
                    if (w > h) {
                        w = 480;
                        h = 320;
                    } else {
                        w = 320;
                        h = 480;
                    }
                } else
                if ("com.android.contacts".equals(actInfo.applicationInfo.packageName)) {
                    // The contacts package gets a 480 by 480 square whatever the image shape.
                    w = h = 480;
                } else
                if ("com.threebanana.notes".equals(actInfo.applicationInfo.packageName)) {
                    intent.putExtra(Intent.EXTRA_TEXT, "\n#picsay");
                    try {
                        PackageInfo pinfo = editor.getPackageManager().getPackageInfo("com.threebanana.notes", 0);
                        if (pinfo.versionCode >= 20) {
                            intent.putExtra("com.snaptic.intent.extra.SOURCE", "PicSay");
                            intent.setAction("com.snaptic.intent.action.ADD");
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else {
                    // Any other package may get the saved signature as text and the saved subject;
                    // an empty or absent preference adds nothing.
                    boolean useSignature = false;
                    boolean useSubject = false;
                    if ("com.google.android.gm".equals(actInfo.applicationInfo.packageName) ||
                        "com.htc.android.mail".equals(actInfo.applicationInfo.packageName)) {
                        useSignature = true;
                        useSubject = true;
                    } else
                    if ("com.twitter.android".equals(actInfo.applicationInfo.packageName)) {
                        try {
                            PackageInfo pinfo = editor.getPackageManager().getPackageInfo(actInfo.applicationInfo.packageName, 0);
                            useSignature = (pinfo.versionCode >= 122);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    if (useSignature) {
                        final String signature = editor.prefs.getString("pref_signature", null);
                        if (signature != null && signature.length() > 0) {
                            intent.putExtra(Intent.EXTRA_TEXT, signature);
                        }
                    }
                    if (useSubject) {
                        final String subject = editor.prefs.getString("pref_subject", null);
                        if (subject != null && subject.length() > 0) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                    }
                }

                // The frames are refreshed, then rendered into a new ARGB_8888 bitmap of the
                // chosen width and height.
                FrameManager.refresh(false);

                Bitmap bitmap = FrameManager.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Uri uri = editor.saveBitmapToUri(bitmap, true);
                // If saving with true yields no URI, saving is retried with false. Only when both
                // attempts return null is the storage text chosen, and then nothing is launched.
                if (uri == null) {
                    uri = editor.saveBitmapToUri(bitmap, false);
                }
                if (uri == null) {
                    alertText = R.string.storage_problem_text;
                } else {
                    // Kind 1 and kind 3 send the JPEG as a stream extra; kind 2 sets it as the
                    // intent's data together with its type.
                    if (flags == 1) {
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    if (flags == 2) {
                        intent.setDataAndType(uri, "image/jpeg");
                        try {
                            // When the media package named here is at version 30682 or later, the
                            // _data column of the content URI is read. If it holds a path, the
                            // data is replaced by a file URI for that path. If the package is
                            // missing, the lookup throws and the content URI is kept.
                            PackageInfo pinfo = editor.getPackageManager().getPackageInfo("com.cooliris.media", 0);
                            if (pinfo.versionCode >= 30682) {
                                ContentResolver resolver = editor.getContentResolver();
                                Cursor cursor = resolver.query(uri, new String[] { "_data" }, null, null, null);
                                if (cursor != null) {
                                    boolean moreData = cursor.moveToFirst();
                                    if (moreData) {
                                        String dataPath = cursor.getString(0);
                                        if (dataPath != null) {
                                            File dataFile = new File(dataPath);
                                            intent.setDataAndType(Uri.fromFile(dataFile), "image/jpeg");
                                        }
                                    }
                                    cursor.close();
                                }
                            }
                        } catch (Exception e) {
                            // Ignore error
                        }
                        // The mimeType extra is added for kind 2 whether or not the URI was
                        // replaced.
                        intent.putExtra("mimeType", "image/jpeg");
                    } else
                    if (flags == 3) {
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    intent.setComponent(new ComponentName(actInfo.applicationInfo.packageName, actInfo.name));

                    // This runs before the launch, so it happens even when startActivity then
                    // fails.
                    if (editor.editMode != 1) {
                        editor.confirmExit(false);
                    }

                    try {
                        editor.startActivity(intent);
                        alertText = 0;
                    } catch (Throwable e) {
                        // catch all
                    }
                }
            }

            // A finishing activity gets resetState instead of another closePanel call.
            if (!editor.isFinishing()) {
                editor.editorView.prepareAllSlots();
                editor.closePanel(1, true);
            } else {
                editor.editorView.resetState();
            }

            // Only the storage failure sets alertText, so the dialog appears only when neither
            // save produced a URI.
            if (alertText != 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(editor);
                dialog.setTitle(R.string.storage_problem_title);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setMessage(alertText);
                dialog.setPositiveButton(R.string.ok, null);
                editor.showDialog(dialog.create());
            }
        }
    }
}
