/*
 * Models one bean ledger entry with the balance before and after its change, and maps known
 * business types to display titles.
 */
package com.privazo.app.data

// 嘀豆账务流水
data class BeanTxn(
    val id: Long,
    val txnNo: String,
    val bizType: String,
    val changeAmount: Int,
    val beforeBalance: Int,
    val afterBalance: Int,
    val remark: String,
    val createdAt: String
) {
    /**
     * Unknown types fall back to the remark, or to the raw bizType when the remark is blank.
     */
    val title get() = when (bizType) {
        "REGISTER_BONUS" -> "注册赠送"
        "CHANGE_PHONE" -> "变更手机号"
        "RECHARGE" -> "充值"
        "ACCOUNT_CREATE" -> "新建账号"
        else -> remark.ifBlank { bizType }
    }
}
