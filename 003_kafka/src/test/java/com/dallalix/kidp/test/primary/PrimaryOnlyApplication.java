package com.dallalix.kidp.test.primary;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application outside the test application's scan, started with primary Kafka settings only.
 */
@SpringBootApplication
public class PrimaryOnlyApplication {
}
