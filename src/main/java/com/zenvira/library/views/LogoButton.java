/*
 * Button-like RelativeLayout with a logo image and a text label from an inflated layout,
 * positioned by three alignment constants. When layout attributes are given, the initialiser makes
 * the view clickable and reads logo visibility, image, text, colour, size and both alignments,
 * applying the logo alignment before the text alignment. setLogoAlign pins the image to a side;
 * setTextAlign sets the label's gravity and, when both sit on the same side, lays the label beside
 * the logo instead of over it.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

public class LogoButton extends RelativeLayout {

    // Texts
    private TextView mButtonTextView;

    // Logo
    private ImageView mLogoImageView;

    // Constants
    public static final String TAG = "LogoButton";
    /**
     * Values shared by the logoAlign and textAlign attributes and the public setters.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    // Private
    private Context mContext;
    /**
     * setLogoAlign does not update this, so setTextAlign compares against the side set during
     * initialisation.
     */
    private int mLogoAlign = ALIGN_LEFT;
    private int mTextAlign = ALIGN_CENTER;

    public LogoButton(Context context) {
        super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLogoButton(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLogoButton(context, attrs);
    }

    private LayoutParams newLayoutParams(int width, int height) {
        return new LayoutParams(width, height);
    }

    private void initLogoButton(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.logo_button, this);

        mLogoImageView = findViewById(R.id.logoImage);
        mButtonTextView = findViewById(R.id.buttonText);

        // Without attributes, as with the one-argument constructor, nothing below runs: the view
        // is not made clickable and keeps the layout's defaults.
        if (attrs != null) {
            final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.LogoButton, 0, 0);
            try {
                this.setClickable(true);

                //  Visibility of Logo
                final boolean visible = a.getBoolean(R.styleable.LogoButton_showLogo, true);
                mLogoImageView.setVisibility(visible ? VISIBLE : GONE);

                //  Align of Logo
                final int logoAlign = a.getInteger(R.styleable.LogoButton_logoAlign, ALIGN_LEFT);
                // mLogoAlign must be stored before setTextAlign runs, because it compares the
                // stored values.
                mLogoAlign = logoAlign;
                setLogoAlign(logoAlign);

                //  Drawable of Logo
                final Drawable drawable = a.getDrawable(R.styleable.LogoButton_logoSrc);
                mLogoImageView.setImageDrawable(drawable);

                //  Button Text
                final String buttonText = a.getString(R.styleable.LogoButton_text);
                mButtonTextView.setText(buttonText);

                //  Align of Text
                final int textAlign = a.getInteger(R.styleable.LogoButton_textAlign, ALIGN_CENTER);
                mTextAlign = textAlign;
                setTextAlign(textAlign);

                //  Color for Text
                final int textColor = a.getColor(R.styleable.LogoButton_textColor, Color.WHITE);
                mButtonTextView.setTextColor(textColor);

                // Text Size
                int textSize = a.getInteger(R.styleable.LogoButton_textSize, 0);
                if (textSize > 0) {
                    mButtonTextView.setTextSize(textSize);
                }
            } finally {
                a.recycle();
            }
        }
    }

    public void setLogoAlign(int align) {
        if (mLogoImageView != null) {
            // The logo fills the height and wraps its width; ALIGN_CENTER or any other value adds
            // no rule, which leaves it at the parent's left edge.
            LayoutParams newParams = newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            if (align == ALIGN_LEFT) {
                newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (align == ALIGN_RIGHT) {
                newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            // New params replace the old ones, so rules from an earlier call do not build up.
            mLogoImageView.setLayoutParams(newParams);
        }
    }

    public void setLogoResourceId(int resId) {
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(resId);
        }
    }

    public void setText(String text) {
        if (mButtonTextView != null) {
            mButtonTextView.setText(text);
        }
    }

    public void setTextAlign(int align) {
        mTextAlign = align;
        if (mButtonTextView != null && mLogoImageView != null) {

            // Set gravity
            if (align == ALIGN_LEFT) {
                mButtonTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_RIGHT) {
                mButtonTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_CENTER) {
                mButtonTextView.setGravity(Gravity.CENTER);
            }

            // Layout params
            LayoutParams newParams = newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // If aligned to the same side, rearrange.
            if (mLogoAlign == mTextAlign) {
                // Example: logo and text both ALIGN_LEFT place the label right of the logo with a
                // left margin from Utils.getPixelsForDensity(5.0f); both ALIGN_CENTER add no rule,
                // and the centred text overlaps the logo.
                if (mTextAlign == ALIGN_RIGHT) {
                    newParams.addRule(RelativeLayout.LEFT_OF, mLogoImageView.getId());
                    newParams.rightMargin = ((int) Utils.getPixelsForDensity(mContext, 5.0f));
                } else if (mTextAlign == ALIGN_LEFT) {
                    newParams.addRule(RelativeLayout.RIGHT_OF, mLogoImageView.getId());
                    newParams.leftMargin = ((int) Utils.getPixelsForDensity(mContext, 5.0f));
                }
            }

            mButtonTextView.setLayoutParams(newParams);

        }
    }

}
