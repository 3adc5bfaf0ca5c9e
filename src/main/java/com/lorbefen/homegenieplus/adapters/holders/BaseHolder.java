package com.lorbefen.homegenieplus.adapters.holders;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base for holders whose view is created lazily. Subclasses must override createView and
 * updateView, which throw otherwise.
 */
public class BaseHolder {

    protected View itemView;
    protected ViewGroup parent;

    public View createView() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    // detach item view from its parent
    public void detach() {
        if (itemView != null && itemView.getParent() != null) {
            ((ViewGroup)itemView.getParent()).removeView(itemView);
            // parent is cleared only when the view was actually attached somewhere.
            parent = null;
        }
    }

    // detach item view from it's parent and dispose of it
    public void dispose() {
        detach();
        itemView = null;
    }

    // attach item view to a parent
    public void attach(ViewGroup parent) {
        // Detach first: addView throws if the view still has a parent.
        detach();
        parent.addView(getItemView());
        updateView();
    }

    // detach view and return it
    public View getDetachedView() {
        detach();
        View viewToGive = getItemView();
        updateView();
        return viewToGive;
    }

    public View getItemView() {
        // The view is created once and updated right after creation.
        if (itemView == null) {
            itemView = createView();
            updateView();
        }
        return itemView;
    }

    public void updateView() {
        throw new UnsupportedOperationException("Not implemented.");
    }

}
