/*
 * Wraps Kafka's Admin API and repackages its answers as the OffsetFetchResponse and
 * ListOffsetResponse request-layer types. The Admin is made lazily in the synchronized admin() on
 * the first query and then reused by later calls. close() releases it when the bean is destroyed.
 * Each query blocks on the Admin future with get(), so broker failures surface as
 * ExecutionException and interrupts as InterruptedException.
 */
package com.dallalix.kidp.base.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListOffsetRequest;
import org.apache.kafka.common.requests.ListOffsetResponse;
import org.apache.kafka.common.requests.OffsetFetchResponse;

/**
 * Reads consumer group offsets and partition offsets through Kafka's own admin client, which is
 * made on the first call so that the application starts without a broker.
 */
public class KafkaAdminClient {

    private final Properties properties;

    /**
     * Null until the first query; read and written only under this object's monitor, in admin()
     * and close().
     */
    private Admin admin;

    /**
     * Private, so instances come only from create, which never contacts a broker.
     */
    private KafkaAdminClient(Properties properties) {
        this.properties = properties;
    }

    public static KafkaAdminClient create(Properties properties) {
        return new KafkaAdminClient(properties);
    }

    /**
     * Synchronized so that threads making their first call at the same time still create a single
     * Admin.
     */
    private synchronized Admin admin() {
        if (admin == null) {
            admin = Admin.create(properties);
        }
        return admin;
    }

    /**
     * The offsets the group has committed, per partition.
     */
    public OffsetFetchResponse offsetFetch(String groupId) throws ExecutionException, InterruptedException {
        // Every entry gets Errors.NONE, because failures have already been thrown by get() rather
        // than reported per partition.
        Map<TopicPartition, OffsetFetchResponse.PartitionData> data = new HashMap<>();
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry
                : admin().listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata().get().entrySet()) {
            OffsetAndMetadata offset = entry.getValue();
            data.put(entry.getKey(), new OffsetFetchResponse.PartitionData(offset.offset(), offset.leaderEpoch(),
                    offset.metadata(), Errors.NONE));
        }
        return new OffsetFetchResponse(Errors.NONE, data);
    }

    /**
     * Each partition's offset at the requested timestamp: -1 the latest, -2 the earliest.
     */
    public ListOffsetResponse listOffset(Map<TopicPartition, ListOffsetRequest.PartitionData> partitions)
            throws ExecutionException, InterruptedException {
        Map<TopicPartition, OffsetSpec> specs = new HashMap<>();
        // Turns the request's sentinel timestamps into OffsetSpec: LATEST_TIMESTAMP goes to
        // latest(), EARLIEST_TIMESTAMP goes to earliest(), and any other value goes to
        // forTimestamp.
        partitions.forEach((partition, request) -> specs.put(partition,
                request.timestamp == ListOffsetRequest.LATEST_TIMESTAMP ? OffsetSpec.latest()
                        : request.timestamp == ListOffsetRequest.EARLIEST_TIMESTAMP ? OffsetSpec.earliest()
                        : OffsetSpec.forTimestamp(request.timestamp)));
        Map<TopicPartition, ListOffsetResponse.PartitionData> data = new HashMap<>();
        for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> entry : admin().listOffsets(specs).all().get().entrySet()) {
            ListOffsetsResult.ListOffsetsResultInfo info = entry.getValue();
            // Keeps the broker's timestamp, offset and leader epoch for each partition, marked
            // Errors.NONE.
            data.put(entry.getKey(), new ListOffsetResponse.PartitionData(Errors.NONE, info.timestamp(), info.offset(), info.leaderEpoch()));
        }
        return new ListOffsetResponse(data);
    }

    @PreDestroy
    public synchronized void close() {
        // If no query ever ran, there is no client to close.
        if (admin != null) {
            admin.close();
        }
    }
}
