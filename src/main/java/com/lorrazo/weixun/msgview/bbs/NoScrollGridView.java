/*
 * Subclass in this package that only passes its constructor arguments to the shared
 * NoScrollGridView widget.
 */
package com.lorrazo.weixun.msgview.bbs;

import android.content.Context;
import android.util.AttributeSet;

public class NoScrollGridView extends com.lorrazo.share.widget.NoScrollGridView {
	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
