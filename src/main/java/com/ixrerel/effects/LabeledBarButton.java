/*
 * A BarButton that draws a left text and a centered text beside its drawable. Split mode reserves
 * more width and puts the drawable and left text right of center. It also declines presses that
 * start left of the centered text.
 */
package com.ixrerel.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.ixrerel.DisplayUtil;
import com.ixrerel.ui.BarButton;

final class LabeledBarButton extends BarButton {
   Paint paint;
   float baseline;
   String leftText = "";
   boolean split;
   int padding;
   String centerText;
   final CropTool panel;

   public LabeledBarButton(CropTool panel, Context context) {
      super(context);
      this.panel = panel;
      this.centerText = "0";
      float density = DisplayUtil.getDensity(this.getContext());
      // Padding is 10 dp in pixels, reused for spacing and minimum width.
      this.padding = Math.round(10.0F * density);
   }

   @Override
   protected final int getSuggestedMinimumWidth() {
      float density = DisplayUtil.getDensity(this.getContext());
      int width = super.getSuggestedMinimumWidth();
      int extra;
      if(this.split) {
         extra = 530;
      } else {
         extra = 120;
      }

      // With density 2 and no split, this adds 240 + 40 = 280 pixels to the inherited minimum
      // width.
      return width + Math.round(density * (float)extra) + 2 * this.padding;
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      Paint paint = this.paint;
      float baseline = this.baseline;
      int center = this.getWidth() >> 1;
      int offset;
      if(this.split) {
         // Shifts the drawable 13 paddings right of center and draws the left text one padding
         // past its right edge.
         offset = 13 * this.padding;
         paint.setTextAlign(Paint.Align.LEFT);
         canvas.drawText(this.leftText, (float)(center + offset + this.drawable.getBounds().width() + this.padding), baseline, paint);
         paint.setTextAlign(Paint.Align.CENTER);
         canvas.drawText(this.centerText, (float)center, baseline, paint);
         paint.setTextAlign(Paint.Align.LEFT);
      } else {
         canvas.drawText(this.leftText, 0.0F, baseline, paint);
         // Centers the drawable, then moves it left by one padding.
         offset = center - (this.drawable.getBounds().width() >> 1) - this.padding;
      }

      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(this.centerText, (float)center, baseline, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      // Everything super.onDraw draws afterwards is shifted right by offset.
      canvas.translate((float)offset, 0.0F);
      super.onDraw(canvas);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // in split mode touches left of the center text are not handled here
      if(this.split && event.getAction() == MotionEvent.ACTION_DOWN
            && event.getX() < (this.getWidth() - (int)this.paint.measureText(this.centerText)) >> 1) {
         // Declining ACTION_DOWN means the rest of that gesture is not delivered here.
         return false;
      }

      return super.onTouchEvent(event);
   }
}
