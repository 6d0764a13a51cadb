/*
 * Fixed drawable resource ids that Dialogs passes as icons for its info, confirmation and warning
 * dialogs.
 */
package com.sytenor.common;

/**
 * Drawable resource ids used by the dialogs.
 */
public final class Resources {

	public static final class DrawableIds {

		public static final int ic_info = 2131165336;
		public static final int ic_question1 = 2131165353;
		public static final int ic_warning = 2131165368;
	}
}
