package com.bravalio.platform.android;

/**
 * Holds only nested constant groups; final so it is never subclassed, and nothing here creates an
 * instance.
 */
public final class Constant {

	/**
	 * Plain int view ids assigned in code rather than from generated resources. Each id only needs
	 * to be unique among the views of one hierarchy, since a lookup by id returns the first match.
	 * The groups here are not all disjoint: MF_LIKES_BACK_BUTTON is 0x200, one below
	 * REGIST_WINDOW_LL1 at 0x201, and 0x1011 to 0x1020 are shared by the NgaBank and card fields.
	 * When adding an id, check every screen it can appear in for clashes.
	 */
	public class ViewIdSetting {
        /*充值界面开始*/
        /**
         * 关闭按钮
         */
        public static final int ID_IMAGEBUTTON_CLOSE = 0x1001;
        /**
         * 头部的TextView的标题
         */
        public static final int ID_TEXTVIEW_PURCHASE_TYPE = 0x1002;
        /**
         * 头部的扭蛋和积分兑换的箭头
         */
        public static final int ID_IMAGEVIEW_ARROW = 0x1003;
        /**
         * 非官方渠道页面的第一个ListView
         */
        public static final int ID_AREA_LISTVIEW = 0x1004;
        /**
         * id为0x1005的为RMB的小区域的ListView
         */
        public static final int ID_PURCHASE_LISTVIEW = 0x1005;

        /**
         * Fragment父布局
         */
        public static final int ID_FRAGMENT_PARENT_LAYOUT = 0x2001;
        /*充值界面结束*/


        /*公告界面开始*/
        /**
         * 头部布局，包含标题和导航
         */
        public static final int FORUM_TITLE_LAYOUT = 0x800;
        /**
         * 底部布局，包含返回按钮
         */
        public static final int FORUM_BOTTOM_LAYOUT =0x801;
        /**
         * 默认为空，添加瀑布流中的内容
         */
        public static final int FORUM_BODY_LAYOUT = 0x802;
        /*公告界面结束*/

        /**
         * 切换账号按钮
         */
        public static final int NAVIGATE_DROP_IMG = 0x12;
        /**
         * 导航的主要布局
         */
        public static final int NAVIGATE_HAVEUSER_LINEARLAYOUT= 0x13;
        /**
         * LOGO图
         */
        public static final int NAVIGATE_LOGOIMAGE= 0x15;
        /**
         * 账户列表
         */
        public static final int NAVIGATE_ACCOUNT_LISTVIEW = 0x14;

        /**
         * 登录悬浮框按钮
         */
        public static final int NAVIGATE_ICON = 0x10;
        /**
         * 登录悬浮框文字
         */
        public static final int NAVIGATE_TEXTVIEW = 0x11;

        /**
         * Facebook悬浮按钮布局
         */
        public static final int FACEBOOK_WINDOW_MIDDLE_RELATIVELAYOUT=0x401;
        /**
         * Facebook悬浮按钮菜单
         */
        public static final int FACEBOOK_WINDOW_IV1=0x402;
        /**
         * Facebook悬浮按钮文字
         */
        public static final int FACEBOOK_WINDOW_TV2=0x403;
        /**
         * Facebook悬浮按钮文字布局
         */
        public static final int FACEBOOK_WINDOW_TV1LINEARLAYOUT=0x404;
        /**
         * 关闭Facebook悬浮框标志
         */
        public static final int FACEBOOK_WINDOW_ISTARTGETICNO=0x405;
        /**
         * 钻石图标
         */
        public static final int FACEBOOK_WINDOW_DIAMOND_IMAGEVIEW2=0x406;

        /**
         * 登录窗口第一个布局
         */
        public static final int LOGIN_WINDOW_LL1= 0x101;
        /**
         * 登录窗口第二个布局
         */
        public static final int LOGIN_WINDOW_LL2= 0x102;
        /**
         * 登录窗口back按钮
         */
        public static final int LOGIN_WINDOW_BACK= 0x103;

        /**
         * 注册窗口第一个布局
         */
        public static final int REGIST_WINDOW_LL1= 0x201;
        /**
         * 注册窗口第二个布局
         */
        public static final int REGIST_WINDOW_LL2= 0x202;
        /**
         * 注册窗口back按钮
         */
        public static final int REGIST_WINDOW_BACK= 0x203;

        /**
         * 点赞主页背景
         */
        public static final int MF_LIKES_BACKGROUND = 0x900;

        /**
         * 点赞主页标题背景
         */
        public static final int MF_LIKES_TITLE_BACKGROUND = 0x901;

        /**
         * 点赞主页任务背景
         */
        public static final int MF_LIKES_TASK_BACKGROUND = 0x902;

        /**
         * 点赞主页任务标题背景
         */
        public static final int MF_LIKES_TASK_TITLE_BACKGROUND = 0x903;

        /**
         * 点赞主页任务内容区域
         */
        public static final int MF_LIKES_TASK_CONTENT = 0x904;

        /**
         * 点赞主页FB图标
         */
        public static final int MF_LIKES_FB_LOGO = 0x905;
        /**
         * 点赞主页任务内容
         */
        public static final int MF_LIKES_TASK_CONTENT_TEXT = 0x906;
        /**
         * 点赞主页礼物背景
         */
        public static final int MF_LIKES_GIFT_BACKGROUND = 0x907;
        /**
         * 点赞主页礼物图片
         */
        public static final int MF_LIKES_GIFT_IMAGE = 0x908;
        /**
         * 点赞主页进度条
         */
        public static final int MF_LIKES_PROGRESS = 0x909;

        /**
         * 点赞主页关闭按钮
         */
        public static final int MF_LIKES_BACK_BUTTON = 0x200;

        /**
         * 点赞主页切换StallNumber
         */
        public static final int MF_LIKES_STALL_NUMBER = 0x910;

        /**
         * 点赞主页RewardTitle
         */
        public static final int MF_LIKES_REWARD_TITLE = 0x911;

        /**
         * 点赞主页RewardContent
         */
        public static final int MF_LIKES_REWARD_CONTENT = 0x912;

        /**
         * 点赞主页DialogBackground
         */
        public static final int MF_LIKES_DIALOG_BACKGROUND = 0x913;

        /**
         * 点赞主页DialogText1
         */
        public static final int MF_LIKES_DIALOG_TEXT1 = 0x914;

        /**
         * 点赞主页DialogText2
         */
        public static final int MF_LIKES_DIALOG_TEXT2 = 0x915;

        /**
         * 点赞主页DialogText3
         */
        public static final int MF_LIKES_DIALOG_TEXT3 = 0x916;

        /**
         * 点赞主页DialogText4
         */
        public static final int MF_LIKES_DIALOG_TEXT4 = 0x917;

        /**
         * 点赞主页DialogList
         */
        public static final int MF_LIKES_DIALOG_LIST = 0x918;

        /**
         * 奖励图片
         */
        public static final int VIEW_HOLDER_REWARD_IMG = 0x919;

        /**
         * 充值列表项购买按钮
         */
        public static final int ID_PURCHASE_ACTITITY_ITEM_BUY_BUTTON = 0x5001;

        /**
         * 银行充值主界面
         */
        public static final int BANK_PURCHASE_MAIN_LAYOUT = 0x2101;



        /**
         * OneCode 充值主界面
         */
        public static final int ONECODE_ONLY_PURCHASE_MAIN_LAYOUT = 0x7101;


        /**
         * NgaBank充值界面
         */
        public static final int NgaBANK_NAMETEXT = 0x1015;

        /**
         * The NgaBank label and edit-text ids are not in label/field order: name is 0x1015/0x1016,
         * email 0x1017/0x1019 and phone 0x1018/0x1020. Code cannot derive a field id by adding one
         * to its label id.
         */
        public static final int NgaBANK_NAMEEDITTEXT = 0x1016;

        public static final int NgaBANK_emailIdTEXT = 0x1017;

        public static final int NgaBANK_emailIdEDITTEXT = 0x1019;

        public static final int NgaBANK_PhoneTEXT = 0x1018;

        public static final int NgaBANK_PhoneEDITTEXT =0x1020;

        /**
         * The card fields follow the same pattern: labels are 0x1011 and 0x1012, edit texts 0x1013
         * and 0x1014. The whole block sits between ID_AREA_LISTVIEW (0x1004) and
         * ID_FRAGMENT_PARENT_LAYOUT (0x2001) without clashing with the purchase ids.
         */
        public static final int ID_CARDIDTEXT =0x1011;

        public static final int ID_CARDIDEDITTEXT =0x1013;

        public static final int ID_CARDPWDTEXT =  0x1012;

        public static final int ID_CARDPWDEDITTEXT=0x1014;


        /*功能：登录主界面共用常量定义*/
        public static final int LOGIN_VIEW_FIRST_LOGIN_LOGO = 0x3000;
        /**
         * The login-screen ids run without gaps from 0x3000 to 0x3013. New ones should continue
         * from 0x3014 so none collides with an id in the sequence.
         */
        public static final int LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW = 0x3001;
        public static final int LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON = 0x3002;
        public static final int LOGIN_VIEW_FIRST_LOGIN_MORE_LOGIN_TEXT = 0x3003;

        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT = 0x3004;
        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_UPGRADE_ACCOUNT_TEXT = 0x3005;
        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON = 0x3006;


        public static final int LOGIN_VIEW_CHOOSE_ACCOUNT_LOGO = 0x3007;
        public static final int LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW = 0x3008;

        public static final int LOGIN_VIEW_VERIFICATION_CODE_PROMPT_TEXT = 0x3009;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_PHONE_NUMBER_TEXT = 0x300a;
        /**
         * The six verification-code view ids are consecutive, 0x300b through 0x3010. Code may
         * reach the n-th box as VIEW_1 + (n - 1); for example the 4th box is 0x300b + 3 = 0x300e.
         * Renumbering any of them would break that arithmetic.
         */
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_1 = 0x300b;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_2 = 0x300c;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_3 = 0x300d;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_4 = 0x300e;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_5 = 0x300f;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_6 = 0x3010;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_USER_AGREEMENT_TEXT_1 = 0x3011;

        public static final int LOGIN_VIEW_LOGIN_SUCCESS_ACCOUNT_VIEW = 0x3012;
        public static final int LOGIN_VIEW_LOGIN_SUCCESS_WELCOME_VIEW = 0x3013;

    }
}
