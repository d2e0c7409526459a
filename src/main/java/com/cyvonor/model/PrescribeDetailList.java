package com.cyvonor.model;

/**
 * 处方详情列表应答；目前调用方只声明了这一类型的字段，没有读取其中内容。
 */
public class PrescribeDetailList {
}
