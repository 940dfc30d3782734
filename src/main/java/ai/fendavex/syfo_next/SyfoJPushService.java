package ai.fendavex.syfo_next;

import cn.jpush.android.service.JCommonService;

// The app's JPush common service; all behaviour comes from JCommonService.
public final class SyfoJPushService extends JCommonService {}
