package com.privazo.app.ui.screens

/** 旋转后的帧数据 */
private class Rotated(val data: ByteArray, val w: Int, val h: Int)
