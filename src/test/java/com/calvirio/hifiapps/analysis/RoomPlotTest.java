package com.calvirio.hifiapps.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View.MeasureSpec;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomPlotTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final XYPlot plot = new XYPlot(activity, "room");

    private static Room.Position at(int xMm, int yMm) {
        Room.Position p = new Room.Position();
        p.posX = xMm;
        p.posY = yMm;
        return p;
    }

    @Test
    public void crossMarkerReplacesTheCrossTaggedBefore() {
        Room.addCrossMarker(plot, at(1000, 2000));
        Room.addTextLabel(plot, at(500, 500), "7");  // untagged, stays
        Room.addCrossMarker(plot, at(3000, 2000));

        List<XYSeries> crosses = PlotExtras.getSeriesList(plot, "CROSS");
        assertEquals(1, crosses.size());
        assertEquals(3.0, crosses.get(0).getX(2).doubleValue(), 0);  // the cross's centre
        assertEquals(2, plot.getRegistry().size());
    }

    @Test
    public void micBubbleShowsInThePlotsPngImage() {
        plot.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        plot.layout(0, 0, 400, 300);
        plot.setDomainBoundaries(0, 4, BoundaryMode.FIXED);
        plot.setRangeBoundaries(0, 4, BoundaryMode.FIXED);
        BubbleSeries mic = Room.createEmptySeries(plot, "Mic", Color.RED, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_MIC");
        Room.addBubble(activity, plot, at(2000, 2000), mic, "Mic");

        byte[] png = Base64.decode(PlotExtras.getAsImgBASE64(plot, activity), Base64.NO_WRAP);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, image.getWidth());
        boolean bubbleFill = false;  // the bubble is filled with the colour its series was given
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                bubbleFill |= image.getPixel(x, y) == Color.RED;
        assertTrue(bubbleFill);
    }
}
