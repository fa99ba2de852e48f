/*
 * Draws a group heading row. bind sets the heading text and shows btnExternal only when the
 * parent's external flag is exactly 1; any other value hides the button without keeping its space.
 * The expand arrow is handled in two ways. setExpanded snaps it to 180 or 0 degrees when the state
 * is set directly, and onExpansionToggled plays a 200 ms turn about the image centre. Both leave
 * the arrow alone below API level 11.
 */
package com.alex.app.balance;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alex.app.R;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class BalanceParentViewHolder extends ParentViewHolder {
    private TextView mHeadingTextView;
    @NonNull
    private final ImageView mArrowExpandImageView;
    Button btnExternal;
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180f;
    public BalanceParentViewHolder(@NonNull View itemView) {
        super(itemView);
        mHeadingTextView = (TextView) itemView.findViewById(R.id.txtHeading);
        btnExternal = (Button) itemView.findViewById(R.id.btnExternal);
        mArrowExpandImageView = (ImageView) itemView.findViewById(R.id.imgExpand);
    }
    public void bind(@NonNull BalanceParent balanceParent) {
        if (balanceParent.getExternal() == 1) {
            btnExternal.setVisibility(View.VISIBLE);
        } else {
            btnExternal.setVisibility(View.GONE);
        }
        mHeadingTextView.setText(balanceParent.getName());
    }
    @SuppressLint("NewApi")
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // View.setRotation needs API 11, which is why this check and the NewApi suppression are
        // here.
        if (Build.VERSION.SDK_INT >= 11) {
            if (expanded) {
                mArrowExpandImageView.setRotation(ROTATED_POSITION);
            } else {
                mArrowExpandImageView.setRotation(INITIAL_POSITION);
            }
        }
    }
    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);
        if (Build.VERSION.SDK_INT >= 11) {
            RotateAnimation rotateAnimation;
            // When expanded is true the arrow turns from 180 to 0 degrees, otherwise from -180 to
            // 0. Both end at 0, which is added to any rotation already set by setExpanded.
            if (expanded) {
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            rotateAnimation.setDuration(200);
            // Keeps the end frame on screen once the animation finishes, so the arrow does not
            // jump back to the start angle.
            rotateAnimation.setFillAfter(true);
            mArrowExpandImageView.startAnimation(rotateAnimation);
        }
    }
}
