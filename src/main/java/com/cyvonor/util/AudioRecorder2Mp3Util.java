package com.cyvonor.util;

/**
 * 录音并转成 MP3 的工具。
 * <p>
 * 现在只有类型本身（RecordVoiceAnswerDialogActivity 只声明了这个类型的字段，录音用的是 RecorderUtil）；
 * 录制与转码的方法要有 MP3 编码器才能写，类路径上还没有。
 */
public class AudioRecorder2Mp3Util {
}
