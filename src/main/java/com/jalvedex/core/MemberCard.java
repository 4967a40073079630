package com.jalvedex.core;

/**
 * A member of a chat group (GroupCard.getUserCard).
 */
public final class MemberCard extends UserCard
{
}
