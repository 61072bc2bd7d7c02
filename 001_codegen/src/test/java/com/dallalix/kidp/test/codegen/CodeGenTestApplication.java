/*
 * Boots the context that CodeGenTest's @SpringBootTest finds in this package.
 */
package com.dallalix.kidp.test.codegen;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CodeGenTestApplication {
}
