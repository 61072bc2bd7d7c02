/*
 * Buffers added items and passes them to a consumer in numbered pages starting at 1; addBatch
 * flushes each full page, and a closing executeBatch call delivers the remainder.
 */
package com.dallalix.kidp.base.data.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class BatchOperate<T> {
    private int batchSize;
    private List<T> content;
    private BiConsumer<Integer, List<T>> consumer;
    private long total;
    private int pageNo;

    public BatchOperate() {
        // Default page size: with 3000, the 3001st item starts page 2.
        this.batchSize = 3000;
        this.content = new ArrayList<>();
    }

    public void setConsumer(BiConsumer<Integer, List<T>> consumer) {
        this.consumer = consumer;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void addBatch(T obj) {
        this.content.add(obj);
        this.total++;
        // flush as soon as the buffer reaches the batch size
        if (this.content.size() >= this.batchSize) {
            this.executeBatch();
        }
    }

    public long getTotal() {
        return this.total;
    }

    public void executeBatch() {
        // An empty buffer is skipped, so repeated calls send no empty page and leave pageNo
        // unchanged.
        if (this.content.size() > 0) {
            this.pageNo++;
            // the consumer keeps the handed-over list; a fresh buffer is started
            this.consumer.accept(this.pageNo, this.content);
            this.content = new ArrayList<>();
        }
    }

}
