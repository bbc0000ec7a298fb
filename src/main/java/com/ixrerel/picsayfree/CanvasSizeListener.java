package com.ixrerel.picsayfree;

final class CanvasSizeListener implements SizeCallback {
    final Editor editor;

    CanvasSizeListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onSizeSelected(int w, int h) {
        // Sizes of 10 or less on a side are ignored, as is a choice whose width and height both
        // equal the current image.
        if (w > 10 && h > 10 && (w != editor.imageWidth || h != editor.imageHeight)) {
            FrameManager.setSize(w, h);
            final PhotoEditorView view = editor.editorView;
            // resetState would lose currentIndex, so it is saved and put back.
            final int saveSlot = view.currentIndex;
            view.resetState();
            view.currentIndex = saveSlot;
            final int width = view.getWidth();
            final int height = view.getHeight();
            // Same old and new size reruns layout for the unchanged view against the new canvas.
            view.onSizeChanged(width, height, width, height);
            FrameManager.refresh(true);
            view.invalidate();
        }
    }
}
