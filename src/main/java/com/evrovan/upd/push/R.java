package com.evrovan.upd.push;

/**
 * 资源ID类
 */
public final class R {
	/**
	 * Drawable资源类
	 */
	public static final class drawable {
		public static final int sg_push_default_big_icon = 0x7f0201ae;
		public static final int sg_push_default_small_icon = 0x7f0201af;
	}
	
	/**
	 * Style资源类
	 */
	public static final class style {
		public static final int sg_push_notification_text = 0x7f090089;
		public static final int sg_push_notification_title = 0x7f09008a;
	}
	
	/**
	 * 控件ID资源类
	 */
	public static final class id {
		public static final int sg_push_big_pic = 0x7f0c0309;
		public static final int sg_push_big_icon = 0x7f0c030a;
		public static final int sg_push_title = 0x7f0c030b;
		public static final int sg_push_time = 0x7f0c030c;
		public static final int sg_push_content = 0x7f0c030d;
		public static final int sg_push_info = 0x7f0c030e;
		public static final int sg_push_small_icon = 0x7f0c030f;
	}
	
	/**
	 * 布局资源类
	 */
	public static final class layout {
		public static final int sg_push_bigpic_notification = 0x7f040106;
		public static final int sg_push_custom_notifition = 0x7f040107;
	}
}
