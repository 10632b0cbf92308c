/*
 * A dialog, laid out in code as a text field above a done button, for editing the text of a
 * BubbleTextView. setBubbleTextView loads that view's current text into the field; pressing the
 * button passes the same view and the field's text to the completion callback, then dismisses. If
 * no view was set the callback receives null, and with no callback the button only dismisses.
 */
package com.jalvozo.mark.sticker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class BubbleInputDialog extends Dialog {
    private final EditText edit;
    private BubbleTextView bubbleTextView;
    private CompleteCallBack callBack;

    public BubbleInputDialog(Context context) {
        super(context);
        edit = new EditText(context);
        edit.setId(android.R.id.edit);
        Button button = new Button(context);
        button.setId(android.R.id.button1);
        button.setText("完成");
        button.setOnClickListener(v -> {
            // The view handed back is the one last given to setBubbleTextView, so the callback can
            // write the new text onto it.
            if (callBack != null) callBack.onComplete(bubbleTextView, edit.getText().toString());
            dismiss();
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edit, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(button);
        setContentView(layout);
    }

    public void setBubbleTextView(BubbleTextView bubbleTextView) {
        this.bubbleTextView = bubbleTextView;
        // Only the text is copied into the field; the view itself is kept for the callback.
        edit.setText(bubbleTextView.getText());
    }

    public void setCompleteCallBack(CompleteCallBack callBack) {
        this.callBack = callBack;
    }

    public interface CompleteCallBack {
        void onComplete(View bubbleTextView, String str);
    }
}
