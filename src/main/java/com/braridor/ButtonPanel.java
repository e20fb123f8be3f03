/*
 * A horizontal strip of icon buttons, each paired with a slider, of which only one slider is shown
 * at a time. setBounds must run before addButton, because the layout reads left, top, width,
 * height, topOffset and buttonWidth. Each button gets this panel as its listener and the value
 * "Button,<n>". Given that value, navigate stores n in selectedIndex and shows only slider n.
 * Slider changes come back through onValueChanged, which passes selectedIndex on to the external
 * OnSelectListener.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public final class ButtonPanel extends Widget
		implements PathSelectListener, SliderListener {
	public ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();
	public ArrayList<FloatSlider> sliders = new ArrayList<FloatSlider>();
	public int selectedIndex=0;
	float scrollOffset = 0;
	Paint fillPaint = new Paint();
	Paint borderPaint = new Paint();
	RectF bounds = new RectF();
	Bitmap background;
	public OnSelectListener listener;
	int topOffset=0;
	int buttonWidth=0;
	int bodyHeight=0;
	Rect destRect = new Rect();
	/**
	 * offset is the height of the icon row at the top. bodyHeight and destRect cover the area
	 * below it, where the background bitmap is stretched; for example h=120 and offset=40 give
	 * bodyHeight 80 and a destRect starting at y+40.
	 */
	public final void setBounds(int x, int y, int w, int h, Bitmap bg, int offset, int buttonw){
		left = x;
		top = y;
		width = w;
		height = h;
		background=bg;
		bounds.left=left;
		bounds.right=left+width;
		bounds.top=top;
		bounds.bottom=top+height;
		fillPaint.setARGB(64, 128,128,255);
		topOffset=offset;
		buttonWidth=buttonw;
		bodyHeight=height-topOffset;
		destRect.left=(int)bounds.left;
		destRect.top=(int)bounds.top+topOffset;
		destRect.right=(int)bounds.right;
		destRect.bottom=(int)bounds.bottom;
		borderPaint.setARGB(255, 255,255,255);
	}
	public final void addButton(Bitmap icon, List<Float> values, List<String> valueLabels, float min, float max, float val,Bitmap slider, Bitmap handle){
	ToggleButton button = new ToggleButton();
	// Centres a topOffset-wide button in column n. For example left 0, buttonWidth 100, topOffset
	// 40 and two existing buttons give 0+200+50-20=230, so the button spans 230 to 270 around the
	// column centre at 250.
	int x=left+buttons.size()*buttonWidth + buttonWidth/2-topOffset/2;
	int y=top;
	int w = topOffset;
	int h = topOffset;
	// navigate splits this "Button,<index>" text, so the format must stay in step with it.
	button.value="Button,"+buttons.size();
	// The icon is drawn at 60% of the row height, so topOffset 40 gives a 24 px square centred in
	// the overlay.
	int scaleX=topOffset*6/10;
	int scaleY=topOffset*6/10;
	int frame=0;
	int diameter=w;
	int diameter2=topOffset;
	button.left=x;
	button.top=y;
	button.width=w;
	button.height=h;
	button.overlayDst.left=button.left;
	button.overlayDst.right=x+diameter;
	button.overlayDst.top=y;
	button.overlayDst.bottom=y+diameter2;
	// The pressed overlay is 1.5 times the overlay around the same centre; diameter/2 is integer
	// division first, so 41 becomes 20*1.5=30 on each side.
	button.pressedOverlayDst.left=(int) (button.overlayDst.centerX()-diameter/2*1.5f);
	button.pressedOverlayDst.right=(int) (button.overlayDst.centerX()+diameter/2*1.5f);
	button.pressedOverlayDst.top=(int) (button.overlayDst.centerY()-diameter2/2*1.5f);
	button.pressedOverlayDst.bottom=(int) (button.overlayDst.centerY()+diameter2/2*1.5f);
	button.baseImage=icon;
	button.anchorX = scaleX;
	button.anchorY = scaleY;
	button.baseSrc.left = frame;
	button.baseSrc.right = button.baseImage.getWidth();
	button.baseSrc.top = 0;
	button.baseSrc.bottom = button.baseImage.getHeight();
	button.baseDst.left = button.overlayDst.centerX() - button.anchorX/2;
	button.baseDst.right = button.overlayDst.centerX() + button.anchorX/2;
	button.baseDst.top = button.overlayDst.centerY() - button.anchorY/2;
	button.baseDst.bottom = button.overlayDst.centerY() + button.anchorY/2;
	button.pressedBaseDst.left = (int) (button.overlayDst.centerX() - button.anchorX/2*1.5f);
	button.pressedBaseDst.right = (int) (button.overlayDst.centerX() + button.anchorX/2*1.5f);
	button.pressedBaseDst.top = (int) (button.overlayDst.centerY() - button.anchorY/2*1.5f);
	button.pressedBaseDst.bottom = (int) (button.overlayDst.centerY() + button.anchorY/2*1.5f);
	button.showOverlay=false;
	button.listener = this;
	buttons.add(button);
	
	FloatSlider sliderView = new FloatSlider();
	sliderView.setValues(values, valueLabels);
	// The slider is inset by 1/20 of the width on each side, starts 7/12 of the way down and is
	// 4/12 of the height tall; a width of 400 gives an x of left+20 and a slider width of 360.
	sliderView.configure("", this.left+width*1/20, top+height*7/12, width-width*2/20, height*4/12,slider,handle,min,max);
	sliderView.setValue(val);
	sliderView.listener = this;
	// Only the first slider starts visible, matching the initial selectedIndex of 0.
	if(sliders.size()>0)sliderView.visible = false;
	sliders.add(sliderView);
}
	@Override
	public final void onValueChanged(String which_value) {
		// listener must be assigned before any slider changes, or this call throws
		// NullPointerException.
		this.listener.onSelect(selectedIndex);
	}
	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// Highlights the selected column over the full panel height. Later draws cover earlier
			// ones: fill, selection border, background, buttons, then sliders.
			RectF selectedRect =new RectF();
			selectedRect.left=left+buttonWidth*selectedIndex;
			selectedRect.top=top;
			selectedRect.right=selectedRect.left+buttonWidth;
			selectedRect.bottom=top+height;
			g.drawRoundRect(bounds, height/10, height/10, fillPaint);
			g.drawRoundRect(selectedRect, height/10, height/10, borderPaint);
			g.drawBitmap(background, new Rect(0,0,background.getWidth(),background.getHeight()), destRect, null);
			for (int i = 0; i < buttons.size(); i++) {
				ToggleButton button = buttons.get(i);
				button.draw(g);
			}
			for (int i = 0; i < sliders.size(); i++) {
				FloatSlider sliderView = sliders.get(i);
				sliderView.draw(g);			
			}

		}
	}
	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean consumed = false;
		if (visible) {
			if (visible) {
				// The last-added button is tested first, and the sliders are only tried when no
				// button takes the event; a hidden panel returns false.
				for (int i = buttons.size() - 1; i >= 0; i--) {
					ToggleButton button = buttons.get(i);
					consumed = button.onTouch(event);
					if (consumed)
						break;
				}
				if (!consumed) {
					for (int i = sliders.size() - 1; i >= 0; i--) {
						FloatSlider sliderView = sliders.get(i);
						consumed = sliderView.onTouch(event);
						if (consumed)
							break;
					}
				}
				return consumed;
			}
			consumed = true;
		}
		return consumed;
	}
	@Override
	public final void navigate(String which_value) {
		// Expects "Button,<n>". Other prefixes are ignored, a non-numeric n throws
		// NumberFormatException, and n must be below sliders.size().
		String[] parts = which_value.split(",");
		if (parts[0].equalsIgnoreCase("Button")) {
			selectedIndex = Integer.parseInt(parts[1]);
			// Hides every slider before showing the selected one, so exactly one stays visible
			// after a valid index.
			for (int i = 0; i < sliders.size(); i++) {
				FloatSlider sliderView = sliders.get(i);
				sliderView.visible = false;
			}
			FloatSlider sliderView = sliders.get(selectedIndex);
			sliderView.visible = true;

		}
	}
}
