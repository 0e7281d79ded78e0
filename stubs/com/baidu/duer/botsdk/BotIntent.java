package com.baidu.duer.botsdk;

/**
 * Stand-in for the bot SDK's intent (outside code that can't be had): the named intent that the
 * assistant hands to a bot app, which passes it with its data to MemberSdkManager.handleIntent.
 */
public class BotIntent {
    // 意图名，会员数据为 "member_data_info"
    public String name;
}
