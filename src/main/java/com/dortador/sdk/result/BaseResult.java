package com.dortador.sdk.result;

/**
 * 请求结果
 */
public class BaseResult {
}
