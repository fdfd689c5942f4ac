package com.privazo.app.data

// 钱包账户 bean。
//  - balance    当前余额
//  - totalIn    总收入
//  - totalOut   总支出
//  - hasPayPassword 是否设过钱包支付密码
data class BeanAccount(
    val balance: Int = 0,
    val totalIn: Int = 0,
    val totalOut: Int = 0,
    val hasPayPassword: Boolean = false,
)
