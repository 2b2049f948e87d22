package pt.elsif.agleitura;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose compound images are scaled to the button's inner height (on by default).
 */
public class EButton extends Button
{
	private boolean m_autoresizeimgs=true;

	public EButton(Context context)
	{
		super(context);
	}

	public EButton(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}

	public void _setAutoResizeImgs(boolean b)
	{
		m_autoresizeimgs=b;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh)
	{
		super.onSizeChanged(w,h,oldw,oldh);
		if (!m_autoresizeimgs) return;

		int alt=h-getPaddingTop()-getPaddingBottom();
		Drawable[] imgs=getCompoundDrawables();
		for (Drawable d:imgs)
		{
			// Keeps the image's proportions: a 128x64 image in a 32 high button becomes 64x32
			if (d!=null && alt>0 && d.getIntrinsicHeight()>0)
				d.setBounds(0,0,d.getIntrinsicWidth()*alt/d.getIntrinsicHeight(),alt);
		}
		setCompoundDrawables(imgs[0],imgs[1],imgs[2],imgs[3]);
	}
}
