// Stand-in for the OtpTextView library's in.aabhasjindal.otptextview.OtpTextView (not served): a digit-only
// EditText holding the one-time code, read and cleared with getOTP()/setOTP() as the code does.
package in.aabhasjindal.otptextview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * An EditText fixed at six digits; the library's OtpTextView is a FrameLayout of boxes whose
 * length is set by an attribute.
 */
public class OtpTextView extends EditText {

    /** Digits of a code (the app's SMS codes are 6 digits long). */
    private static final int OTP_LENGTH = 6;

    public OtpTextView(Context context) {
        this(context, null);
    }

    public OtpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(OTP_LENGTH)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
    }

    public String getOTP() {
        return getText() == null ? "" : getText().toString();
    }

    public void setOTP(String otp) {
        setText(otp == null ? "" : otp);
    }
}
