/*
 * Shows text unpacked from a zipped raw resource and reports acceptance to the caller. The done
 * button sets RESULT_OK before finishing, while the details button just finishes. When the
 * activity is started with a view action, the second button is hidden and no click listeners are
 * set, so the screen is read-only.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EULA extends Activity implements OnClickListener {
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.doneButton) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);

		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			findViewById(R.id.secondButton).setVisibility(View.GONE);
		}
		else {
			((Button) findViewById(R.id.detailsButton)).setOnClickListener(this);
			((Button) findViewById(R.id.doneButton)).setOnClickListener(this);
		}

		try {
			ZipInputStream file = new ZipInputStream(getResources().openRawResource(R.raw.eula));
			ZipEntry entry = file.getNextEntry();
			// getSize returns -1 when the entry header holds no size, and such an entry leaves the
			// text view empty.
			int size = (int)entry.getSize();
			if (size > 0) {
				byte[] buffer = new byte[size];
				int pos = 0;
				int toGo = size;

				// A single read may return fewer bytes than asked for, so the loop runs until the
				// buffer is full or the stream ends.
				while (toGo > 0) {
					int read = file.read(buffer, pos, toGo);
					if (read <= 0) {
						break;
					}
					pos += read;
					toGo -= read;
				}

				String text = new String(buffer);
				TextView view = ((TextView) findViewById(R.id.eulaText));
				view.setText(text);
			}
			file.closeEntry();
			file.close();
		}
		catch (Exception e) {
			// The text view stays empty when the resource can't be read
		}
	}
}
