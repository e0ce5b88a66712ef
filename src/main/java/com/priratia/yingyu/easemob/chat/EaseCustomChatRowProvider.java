package com.priratia.yingyu.easemob.chat;

import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/**
 * 自定义聊天行提供者
 *
 */
public interface EaseCustomChatRowProvider {

    /**
     * 获取自定义的聊天行
     * @param message 消息
     * @param position 位置
     * @param adapter 适配器
     * @return 聊天行
     */
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);

    /**
     * 获取自定义聊天行类型的数量
     * @return 类型数
     */
    public int getCustomChatRowTypeCount();

    /**
     * 根据消息返回对应的聊天行类型
     * @param message 消息
     * @return 类型值
     */
    public int getCustomChatRowType(EMMessage message);
}
