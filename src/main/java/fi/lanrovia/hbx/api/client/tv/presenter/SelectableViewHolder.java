/*
 * Keeps a selected flag and two color ints for a leanback view holder. Whenever the flag or either
 * color changes, it pushes the color for the current state to the subclass through
 * updateSelectionColor. Color.WHITE acts as an unset marker: a state whose color is white triggers
 * no update, so the view keeps whatever color was last applied.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.leanback.widget.Presenter;

/**
 * Adapter selectable view holder.
 * Will dynamically adjust its color based on selection state
 */
@SuppressWarnings("WeakerAccess")
public abstract class SelectableViewHolder extends Presenter.ViewHolder {

    private boolean selected = false;
    private @ColorInt int color = Color.WHITE;
    private @ColorInt int colorSelected = Color.WHITE;

    public SelectableViewHolder(View view) {
        super(view);
    }

    /**
     * Example: with color red and colorSelected white, setSelected(true) applies nothing and the
     * view stays red, while setSelected(false) applies red again.
     */
    private void refreshSelectionColor() {
        if (isSelected() && colorSelected != Color.WHITE) {
            updateSelectionColor(colorSelected);
        } else if (! isSelected() && color != Color.WHITE) {
            updateSelectionColor(color);
        }
    }

    public int getColor() {
        return color;
    }

    public int getColorSelected() {
        return colorSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setColor(int color) {
        this.color = color;
        refreshSelectionColor();
    }

    public void setColorSelected(int color) {
        this.colorSelected = color;
        refreshSelectionColor();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        refreshSelectionColor();
    }

    public abstract void updateSelectionColor(@ColorInt int color);
}
