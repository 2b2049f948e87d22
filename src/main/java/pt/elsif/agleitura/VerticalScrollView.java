/*
 * A ScrollView that by default never takes over touch gestures from its children, so list views
 * nested inside it can scroll on their own. Down and cancel events are still passed to the
 * ScrollView's own touch handling. Calling _setScrollableListviews(false) restores the normal
 * ScrollView interception.
 */
package pt.elsif.agleitura;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView
{
	boolean m_withscrollablelistviews=true;
	
	public void _setScrollableListviews(boolean b)
	{
		m_withscrollablelistviews=b;
	}
	
	float startY=0;
	public VerticalScrollView(Context context)
	{
        super(context);
	}
    
    public VerticalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public VerticalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
    	// With the flag off, the standard ScrollView interception decides.
    	if(!m_withscrollablelistviews)return super.onInterceptTouchEvent(ev);
    	
    	// never intercept, so nested list views keep receiving their touch events
    	switch(ev.getAction())
    	{
    		case MotionEvent.ACTION_UP:
    		{
    			return false;	
    		}
    		case MotionEvent.ACTION_MOVE:
    		{
    			return false;
    		}
    		// Feeding down and cancel events to onTouchEvent lets the scroll view track where a
    		// gesture starts and ends. The method still returns false, so the child keeps
    		// receiving the events.
    		case MotionEvent.ACTION_CANCEL:
    		{
    			super.onTouchEvent(ev);
    			break;
    		}
    		case MotionEvent.ACTION_DOWN:
    		{
    			super.onTouchEvent(ev);
    			break;
    		}
    	}
    	return false;
    }
}
