package com.qiniu.droid.rtc.ai.core.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A generic type given at run time, e.g. DoraRespModel<OCRDetect>, for Gson.
 */
class ParameterizedTypeImpl(
    private val args: Array<Type>,
    private val raw: Type,
    private val owner: Type?
) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> = args.clone()

    override fun getRawType(): Type = raw

    override fun getOwnerType(): Type? = owner
}
