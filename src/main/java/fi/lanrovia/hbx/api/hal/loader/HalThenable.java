/*
 * Maps a finished HalResponse to a follow-up HalRequest or a final result.
 */
package fi.lanrovia.hbx.api.hal.loader;

import com.google.common.base.Function;

public interface HalThenable<Type> extends Function<HalResponse<Type>, Object> { }
