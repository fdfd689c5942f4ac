package com.privazo.app.data

/** 完成回调：null 成功，否则为错误信息。 */
typealias ReqCb = (String?) -> Unit

/** 把一步交回主线程执行（[Api.run] 传给请求块的那个函数）。 */
typealias Dispatch = suspend (suspend () -> Unit) -> Unit
