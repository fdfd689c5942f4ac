package com.privazo.app.data

/** 扫码结果暂存槽：与 [ScanResult] 同一个，[ScanResult.put] 存入，[ScanResult.take] 取走消费。 */
typealias PendingScan = ScanResult
