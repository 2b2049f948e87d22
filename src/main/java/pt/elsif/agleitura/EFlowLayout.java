package pt.elsif.agleitura;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right in rows, starting a new row when the next child does not fit
 * in the width left.
 */
public class EFlowLayout extends ViewGroup
{
	private int m_larguraUsada=0;

	public EFlowLayout(Context context)
	{
		super(context);
	}

	public EFlowLayout(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		int largura=(MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec));
		// Children are measured with no height limit: inside a scroll view the rows may go past the screen
		int altura=Arruma(largura,false,widthMeasureSpec,MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(resolveSize(m_larguraUsada,widthMeasureSpec),resolveSize(altura,heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b)
	{
		Arruma(r-l,true,0,0);
	}

	/**
	 * Walks the children in rows of the given width, measuring them or placing them
	 * (coloca). Returns the total height and keeps the widest row in m_larguraUsada, padding
	 * included.
	 */
	private int Arruma(int largura,boolean coloca,int widthSpec,int heightSpec)
	{
		int maxx=largura-getPaddingRight();
		int x=getPaddingLeft(),y=getPaddingTop(),altlinha=0;
		m_larguraUsada=0;
		for (int i=0;i<getChildCount();i++)
		{
			View v=getChildAt(i);
			if (v.getVisibility()==GONE) continue;
			if (!coloca) measureChild(v,widthSpec,heightSpec);
			int w=v.getMeasuredWidth(),h=v.getMeasuredHeight();
			if (x>getPaddingLeft() && x+w>maxx)
			{
				x=getPaddingLeft();
				y+=altlinha;
				altlinha=0;
			}
			if (coloca) v.layout(x,y,x+w,y+h);
			x+=w;
			m_larguraUsada=Math.max(m_larguraUsada,x+getPaddingRight());
			altlinha=Math.max(altlinha,h);
		}
		return(y+altlinha+getPaddingBottom());
	}
}
