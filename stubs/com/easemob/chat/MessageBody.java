package com.easemob.chat;

/** Stands in for the chat SDK's MessageBody: the content of an EMMessage. */
public abstract class MessageBody {
}
