/*
 * Callback for a tapped tag, giving its index and its item.
 */
package com.jt.iwala.personal.widget.tag;

public interface OnTagClickListener {
    void onTagClick(int position, TagItem tagItem);
}
