package com.baidu.duer.sdk;

/**
 * 为方便SDK控制 SDK 功能接口管理，所有接口均由此父类接口进行管理
 * <h1>使用方法</h1>
 * <p>为确保第三方有效使用 SDK 接口，需要进行以下操作</p>
 * <p>首先需要确认接口是否可用，对应方法：boolean isAvailable()，只有返回true情况才可以调用当前接口对象的接口</p>
 * <p>在产品 destory() 的时候需要调用此方法，释放资源</p>
 * */
public interface CommonInterface {

    /**
     * Check this before any other call on the object; if it returns false, none of the object's
     * other methods may be used.
     */
    boolean isAvailable();

    /**
     * 释放sdk相关资源
     * */
    void destory();
}
