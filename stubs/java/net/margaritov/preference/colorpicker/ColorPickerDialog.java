// Stand-in for net.margaritov's ColorPickerDialog: a colour dialog built in code (swatches, hue/saturation/brightness bars, OK).
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Keeps the chosen colour as HSV in mHsv: a swatch tap or the initial colour goes through
 * setColor, which also moves the three bars, while a user's bar drag changes one component and the
 * preview; only OK passes the colour on, through Color.HSVToColor, which makes it fully opaque, so
 * any alpha in the initial colour is dropped.
 */
public class ColorPickerDialog extends Dialog {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] SWATCHES = { Color.BLACK, Color.DKGRAY, Color.WHITE, Color.RED,
            0xffff8800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

    /** Hue 0..360, saturation and brightness 0..1, as Color.HSVToColor takes them. */
    private final float[] mHsv = new float[3];
    private final View mPreview;
    private final SeekBar mHueBar;
    private final SeekBar mSatBar;
    private final SeekBar mValBar;
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        setTitle("Pick a color");
        int unit = (int) (40 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(unit / 4, unit / 4, unit / 4, unit / 4);

        mPreview = new View(context);
        root.addView(mPreview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, unit));

        LinearLayout swatches = new LinearLayout(context);
        for (final int color : SWATCHES) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(color);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, unit, 1);
            lp.setMargins(2, 2, 2, 2);
            swatches.addView(swatch, lp);
        }
        root.addView(swatches);

        mHueBar = addBar(root, 360, 0, 1f);
        mSatBar = addBar(root, 100, 1, 100f);
        mValBar = addBar(root, 100, 2, 100f);

        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorChanged(Color.HSVToColor(mHsv));
                }
                dismiss();
            }
        });
        root.addView(ok);

        setContentView(root);
        setColor(initialColor);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * A bar for one HSV component; its progress divided by scale is the component's value.
     */
    private SeekBar addBar(LinearLayout root, int max, final int component, final float scale) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mHsv[component] = progress / scale;
                    mPreview.setBackgroundColor(Color.HSVToColor(mHsv));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        mHueBar.setProgress(Math.round(mHsv[0]));
        mSatBar.setProgress(Math.round(mHsv[1] * 100));
        mValBar.setProgress(Math.round(mHsv[2] * 100));
        mPreview.setBackgroundColor(Color.HSVToColor(mHsv));
    }
}
