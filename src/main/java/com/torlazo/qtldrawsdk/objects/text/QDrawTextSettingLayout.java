/*
 * A settings panel for text. A font spinner, a size spinner and bold, italic and underline toggles
 * fill fields that a sample preview shows and that newText uses. showEditText places a floating
 * edit box at a point. Clicking the box while it holds text builds a QDrawText at the box's
 * position, clears and hides the box, and passes the text to the OnAddTextListener. A second
 * newText overload rebuilds a text from stored values instead of the panel state. Both newText
 * overloads and the listeners rely on the views that setupViews looks up.
 */
package com.torlazo.qtldrawsdk.objects.text;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlazo.qtldrawsdk.R;
import com.torlazo.qtldrawsdk.objects.QDrawBaseSettingLayout;

public class QDrawTextSettingLayout extends QDrawBaseSettingLayout {

    /**
     * The indexes match the positions in the font_typefaces spinner, since onItemSelected uses pos
     * directly as an index here.
     */
    public static final int[] TYPEFACES = {R.style.droidSans, R.style.droidSerif,
            R.style.robotoRegular, R.style.robotoLight, R.style.robotoCondensed};
    /**
     * Font names, listed in the same order as TYPEFACES.
     */
    public static final String[] TYPEFACES_STRING = {"DroidSansGeorgian", "DroidSerif-Regular",
            "Roboto-Regular", "Roboto-Light","RobotoCondensed-Regular"};

    /**
     * mTextSize is parsed from the size spinner's item and mTypeFace is a style id from TYPEFACES.
     * Both stay 0 until a spinner listener sets them.
     */
    protected int mTextSize;
    protected int mTypeFace;
    private boolean mIsBold;
    private boolean mIsItalic;
    private boolean mIsUnderlined;
    private View mSettingView;
    private EditText mEditText;
    private TextView mTextHolder;
    private TextView mTextPreview;
    private Spinner mTypeFaceSpinner;
    private Spinner mFontSizeSpinner;
    private ToggleButton mBoldBtn;
    private ToggleButton mItalicBtn;
    private ToggleButton mUnderlineBtn;
    private ViewGroup.MarginLayoutParams mParams;
    private OnAddTextListener mOnAddTextListener;
    /**
     * Updated only through setCurrentColor, once the preview exists.
     */
    private int mColor = Color.BLACK;

    public QDrawTextSettingLayout(Context context) {
        super(context);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        this.mEditText = (EditText) findViewById(R.id.floating_edit_text);
        this.mTextHolder = (TextView) findViewById(R.id.text_holder);
        this.mTextPreview = (TextView) findViewById(R.id.text_preview);
        this.mSettingView = findViewById(R.id.setting_view);

        this.mTypeFaceSpinner = (Spinner) findViewById(R.id.spinner_typeface);
        this.mFontSizeSpinner = (Spinner) findViewById(R.id.spinner_fontsize);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.font_typefaces, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.qdraw_spinner_dropdown_item_wide);
        this.mTypeFaceSpinner.setAdapter(adapter);
        // Position 2 selects TYPEFACES[2] and position 7 selects the eighth entry of font_sizes as
        // the starting choices.
        this.mTypeFaceSpinner.setSelection(2);
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.font_sizes,
                R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.qdraw_spinner_dropdown_item);
        this.mFontSizeSpinner.setAdapter(adapter);
        this.mFontSizeSpinner.setSelection(7);

        this.mBoldBtn = (ToggleButton) findViewById(R.id.btn_bold);
        this.mItalicBtn = (ToggleButton) findViewById(R.id.btn_italic);
        this.mUnderlineBtn = (ToggleButton) findViewById(R.id.btn_underlined);

        // The edit box's margin params are kept so that showEditText can move it by changing its
        // margins; this cast needs a parent that provides MarginLayoutParams.
        this.mParams = (ViewGroup.MarginLayoutParams) mEditText.getLayoutParams();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        this.mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = QDrawTextSettingLayout.this.mEditText.getText().toString();
                // An empty box does nothing and stays visible.
                if (value != null && value.length() > 0) {
                    QDrawText text = QDrawTextSettingLayout.this.newText(getContext(), value);
                    // newText runs first, while the box still holds its text and position, and
                    // hiding then clears the box for the next entry.
                    QDrawTextSettingLayout.this.hideEditText();
                    if (mOnAddTextListener != null) {
                        mOnAddTextListener.onTextAdded(text);
                    }
                    // Focus returns to the panel after the box is hidden.
                    QDrawTextSettingLayout.this.requestFocus();
                }
            }
        });
        this.mBoldBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Bold follows the button's checked state.
                mIsBold = isChecked;
                redrawPreview();
            }
        });
        this.mItalicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Italic and underline flip their flags on each click instead of reading
                // isChecked.
                mIsItalic = !mIsItalic;
                redrawPreview();
            }
        });
        this.mUnderlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsUnderlined = !mIsUnderlined;
                redrawPreview();
            }
        });
        this.mTypeFaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The preview and the edit box both take the chosen style, so the user sees the
                // font before committing.
                mTextPreview.setTextAppearance(getContext(), TYPEFACES[pos]);
                mEditText.setTextAppearance(getContext(), TYPEFACES[pos]);
                mTypeFace = TYPEFACES[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        this.mFontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String size = (String) mFontSizeSpinner.getItemAtPosition(pos);
                // Each font_sizes item must be a plain integer string, since parseInt throws on
                // anything else; the preview and the box then show the new size.
                mTextSize = Integer.parseInt(size);
                mTextPreview.setTextSize(mTextSize);
                mEditText.setTextSize(mTextSize);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Renders a fixed sample with the current toggles. With all three set, the sample becomes
     * <b><i><u>ABC abc</u></i></b>, with underline innermost.
     */
    private void redrawPreview() {
        String text = "ABC abc";
        if (mIsUnderlined) {
            text = "<u>" + text + "</u>";
        }
        if (mIsItalic) {
            text = "<i>" + text + "</i>";
        }
        if (mIsBold) {
            text = "<b>" + text + "</b>";
        }
        mTextPreview.setText(Html.fromHtml(text));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.qdraw_settings_text;
    }

    /**
     * The user's text is escaped, with line breaks as <br>, then wrapped in tags and parsed as
     * HTML, so characters such as < and & in it are kept as typed.
     */
    public QDrawText newText(Context context, String text) {
        // Line breaks are replaced after encoding so that the <br> tags themselves are not
        // escaped. For example, "a<b" followed by a newline and "c" becomes "a&lt;b<br>c".
        text = TextUtils.htmlEncode(text).replace("\n", "<br>");
        if (mIsUnderlined) {
            text = "<u>" + text + "</u>";
        }
        if (mIsItalic) {
            text = "<i>" + text + "</i>";
        }
        if (mIsBold) {
            text = "<b>" + text + "</b>";
        }
        QDrawText drawText = new QDrawText(context);
        drawText.setText(Html.fromHtml(text));
        drawText.setTextSize(mTextSize);
        drawText.setColor(mColor);
        // The text takes the edit box's coordinates in its parent, so it lands where it was typed.
        drawText.setPosition(mEditText.getX(), mEditText.getY());
        drawText.setTypeFace(mTypeFace);
        // The TextView built by init gets the layout params of the text_holder view.
        drawText.setTextHolderLayoutParams(mTextHolder.getLayoutParams());
        drawText.setTextStyle(mIsBold, mIsItalic, mIsUnderlined);
        // init runs last, because it copies whatever the setters stored into the TextView.
        drawText.init();
        return drawText;
    }

    /**
     * Rebuilds a text from stored values without reading the toggles, spinners or color; a
     * textStyle of 5 gives bold and underlined.
     */
    public QDrawText newText(Context context, String text, int textSize, int textStyle,
                        int textColor, float posX, float posY, int typeFace) {
        // bit 0: bold, bit 1: italic, bit 2: underlined
        boolean isBold = (textStyle >> 0 & 1) != 0;
        boolean isItalic = (textStyle >> 1 & 1) != 0;
        boolean isUnderlined = (textStyle >> 2 & 1) != 0;
        // The text is escaped and wrapped in the same way as in the first overload.
        text = TextUtils.htmlEncode(text).replace("\n", "<br>");
        if (isUnderlined) {
            text = "<u>" + text + "</u>";
        }
        if (isItalic) {
            text = "<i>" + text + "</i>";
        }
        if (isBold) {
            text = "<b>" + text + "</b>";
        }
        QDrawText drawText = new QDrawText(context);
        drawText.setText(Html.fromHtml(text));
        drawText.setTextSize(textSize);
        drawText.setColor(textColor);
        drawText.setPosition(posX, posY);
        drawText.setTypeFace(typeFace);
        drawText.setTextStyle(isBold, isItalic, isUnderlined);
        drawText.setTextHolderLayoutParams(mTextHolder.getLayoutParams());
        drawText.init();
        return drawText;
    }

    public void showEditText(float x, float y) {
        // Casting truncates the point, so (120.7, 45.2) places the box's top-left corner at
        // margins (120, 45).
        mParams.setMargins((int)x, (int)y, 0, 0);
        mEditText.setLayoutParams(mParams);
        mEditText.setVisibility(View.VISIBLE);
    }

    public void hideEditText() {
        // Clearing the text means the next showEditText opens an empty box.
        mEditText.setText("");
        mEditText.setVisibility(View.GONE);
    }

    /**
     * isShown and setVisibility act only on the inner setting_view, so hiding the panel this way
     * leaves the layout itself and the edit box as they were.
     */
    public boolean isShown() {
        return this.mSettingView.isShown();
    }

    public void setVisibility(int visibility) {
        this.mSettingView.setVisibility(visibility);
    }

    public void setOnAddTextListener(OnAddTextListener listener) {
        this.mOnAddTextListener = listener;
    }

    @Override
    protected void setCurrentColor(int currentColor) {
        // The color is stored and the preview recolored only once setupViews has found the
        // preview; an earlier call leaves mColor black.
        super.setCurrentColor(currentColor);

        if (mTextPreview != null) {
            mTextPreview.setTextColor(currentColor);
            mColor = currentColor;
        }
    }

    /**
     * Only one listener is held at a time, and setOnAddTextListener replaces it; a null listener
     * is allowed, since the click path checks for it.
     */
    public static abstract class OnAddTextListener {
        public abstract void onTextAdded(QDrawText text);
    }
}
