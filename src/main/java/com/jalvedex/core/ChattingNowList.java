package com.jalvedex.core;

/**
 * The chats that hold messages in this session, shown in the chatting bar.
 */
public final class ChattingNowList extends CardGroup<ChatCard>
{
}
