package gov.fenriria.psp.online.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gov.fenriria.psp.R;

/**
 * Layout drawn as a ticket: an outlined rectangle with round notches cut at the four corners and
 * at notchPosition on two opposite edges, plus a dashed line between those two notches.
 */
public class TicketView extends RelativeLayout {

    public RectF bounds = new RectF();
    public int orientation;
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path dashPath = new Path();
    public int styleResourceId;

    public float notchPosition;

    public float notchRadius;

    public TicketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @SuppressLint("WrongConstant")
    public final void initAttributes(AttributeSet attributeSet) {
        // A CLEAR paint erases pixels. On the layer set below, the erased circles become
        // transparent rather than black.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setColor(getResources().getColor(R.color.blue));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(10);
        // Dashes are 4 px drawn and 8 px skipped.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{4, 8}, 0));

        outlinePaint.setColor(getResources().getColor(R.color.blue));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(10);
        // A separate layer is needed for the CLEAR erasing to show through.
        this.setLayerType(LAYER_TYPE_HARDWARE, null);
        // A layout skips onDraw unless told otherwise (or given a background).
        setWillNotDraw(false);

        // Attributes declared for this view.
        final TypedArray ticketAttrs = getContext().obtainStyledAttributes(attributeSet, R.styleable.TicketView);
        try {
            //Getting attributes from layout
            orientation = ticketAttrs.getInt(2, LinearLayout.VERTICAL);
            notchRadius = ticketAttrs.getFloat(1, 50f);
            int style = ticketAttrs.getResourceId(0, -1);
            this.styleResourceId = style;
        } finally {
            // recycle the attributes
            ticketAttrs.recycle();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        int width = this.getWidth();
        int height = this.getHeight();

        //Draw rectangle in canvas.
        canvas.drawRect(bounds, outlinePaint);

        //Top left corner. Erase the notch area.

        canvas.drawCircle(0, 0, notchRadius, clearPaint);

        //Top right corner
        canvas.drawCircle(width, 0, notchRadius, clearPaint);

        //Bottom left corner
        canvas.drawCircle(0, height, notchRadius, clearPaint);

        //Bottom right corner
        canvas.drawCircle(width, height, notchRadius, clearPaint);

        //Top left corner border
        canvas.drawCircle(0, 0, notchRadius, outlinePaint);

        //Top right corner border
        canvas.drawCircle(width, 0, notchRadius, outlinePaint);

        //Bottom left corner border
        canvas.drawCircle(0, height, notchRadius, outlinePaint);

        //Bottom right corner border
        canvas.drawCircle(width, height, notchRadius, outlinePaint);


        // Horizontal puts the middle notches on the top and bottom edges at x = notchPosition,
        // with a vertical dash between them. Otherwise they sit on the left and right edges at y =
        // notchPosition, with a horizontal dash. Each area is erased first and then stroked, so
        // the outline rings the hole. The dash is inset by notchRadius at both ends: with height
        // 300 and radius 50 it runs from y = 50 to y = 250. The path is emptied first, so each
        // draw strokes only the dash of the current size.
        dashPath.reset();
        if (orientation == LinearLayout.HORIZONTAL) {
            // Erasing notch on middle of top edge.
            canvas.drawCircle(notchPosition, 0, notchRadius, clearPaint);

            // Middle of bottom edge
            canvas.drawCircle(notchPosition, height, notchRadius, clearPaint);


            // Middle of top edge border
            canvas.drawCircle(notchPosition, 0, notchRadius, outlinePaint);

            // Middle of bottom edge border
            canvas.drawCircle(notchPosition, height, notchRadius, outlinePaint);

            // This is the dashed line.
            dashPath.moveTo(notchPosition, notchRadius);

            // Drawing dash line from middle-top edge to middle-bottom edge.
            dashPath.quadTo(notchPosition, height - notchRadius, notchPosition, height - notchRadius);

        } else {
            // Middle of left edge. Erase the notch area.
            canvas.drawCircle(0, notchPosition, notchRadius, clearPaint);

            // Middle of right edge
            canvas.drawCircle(width, notchPosition, notchRadius, clearPaint);

            // Middle of left edge border
            canvas.drawCircle(0, notchPosition, notchRadius, outlinePaint);

            // Middle of right edge border
            canvas.drawCircle(width, notchPosition, notchRadius, outlinePaint);

            // This is the dashed line.
            dashPath.moveTo(notchRadius, notchPosition);

            // Drawing dash line from middle-left edge to middle-right edge.
            dashPath.quadTo(width - notchRadius, notchPosition, width - notchRadius, notchPosition);
        }

        canvas.drawPath(dashPath, borderPaint);
        // Children are drawn by super after the ticket shape, so they appear on top of it.
        super.onDraw(canvas);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The listener is added only when a style resource was given, and it removes itself after
        // the first layout pass.
        if (styleResourceId != -1)
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // bounds is rebuilt only on a real size change (empty until the first). onDraw uses it for
        // the outer rectangle.
        if (w != oldw || h != oldh) bounds = new RectF(0, 0, w, h);
        // The middle notches and the dash sit halfway along the edges they cut.
        notchPosition = (orientation == LinearLayout.HORIZONTAL ? w : h) / 2f;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
