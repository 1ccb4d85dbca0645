package com.velredor.grooved;

import android.service.notification.NotificationListenerService;

/**
 * 占位：用户在「通知使用权」里授予本 App 后，MediaSessionManager 才允许
 * 列出系统里所有媒体会话（MediaController）。实际不提供通知监听功能。
 */
public class MediaListenerService extends NotificationListenerService {
}
