// Stand-in for the nightwhistler HtmlSpanner library (not served by any registry):
// LinkMovementMethodExt, link handling for a TextView that also reports a tap on a span of the
// given type (e.g. an ImageSpan) to a handler, as a message whose obj is the tapped span.
package net.nightwhistler.htmlspanner;

import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkMovementMethodExt extends LinkMovementMethod {
    /** The message code of a tapped span; outside the codes the callers' handlers act on. */
    private static final int MSG_SPAN_TAPPED = 200;

    private final Handler handler;
    private final Class<?> spanType;

    private LinkMovementMethodExt(Handler handler, Class<?> spanType) {
        this.handler = handler;
        this.spanType = spanType;
    }

    public static LinkMovementMethodExt getInstance(Handler handler, Class<?> spanType) {
        return new LinkMovementMethodExt(handler, spanType);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            Object[] spans = buffer.getSpans(offset, offset, spanType);
            if (spans.length > 0) {
                Message.obtain(handler, MSG_SPAN_TAPPED, spans[0]).sendToTarget();
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
