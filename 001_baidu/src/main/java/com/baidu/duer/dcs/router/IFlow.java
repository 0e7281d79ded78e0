package com.baidu.duer.dcs.router;

/**
 * 统计的一个流程
 */
public interface IFlow {
}
