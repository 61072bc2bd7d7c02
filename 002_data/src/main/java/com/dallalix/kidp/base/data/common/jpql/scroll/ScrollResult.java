package com.dallalix.kidp.base.data.common.jpql.scroll;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * <p>类名称： 滚动结果集.</p>
 */

public interface ScrollResult<T> extends AutoCloseable {
	/**
	 * 返回是否存在下一条记录
	 *
	 * @return  存在下一行为true，否则为false
	 */
	boolean next();

	/**
	 * 返回当前记录
	 */
	T get();

	/**
	 * 获取原始对象
	 */
	Object getOriginal();

	@Override
	void close();

	/**
	 * The stream should be closed by calling the {@code close()} method
	 */
	default Stream<T> toStream() {
		// hasNext() advances the underlying cursor, so each hasNext() must be followed by exactly
		// one next(). Calling hasNext() twice skips a row. Closing the stream closes this result.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return ScrollResult.this.next();
			}

			@Override
			public T next() {
				return ScrollResult.this.get();
			}
		}, Spliterator.SIZED), false).onClose(this::close);
	}

}
