/*
 * Spring Boot tests of the backup support. Two tables are written to one gzip JSON file and then
 * restored from it under every restore policy, and restore input that names an unknown table or
 * column is refused. These tests do not run in a rolled-back transaction, so rows are removed
 * after each test to leave empty tables.
 */
package com.dallalix.kidp.test.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dallalix.kidp.base.data.common.backup.BackupDao;
import com.dallalix.kidp.base.data.common.backup.BackupSupport;
import com.dallalix.kidp.base.data.common.backup.JsonExportCallback;
import com.dallalix.kidp.base.data.common.backup.JsonLoaderCallback;
import com.dallalix.kidp.base.data.common.backup.RestorePolicy;
import com.dallalix.kidp.test.data.Repositories.TagRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = DataTestApplication.class)
class BackupTest {

    @Autowired
    private BackupSupport backupSupport;

    @Autowired
    private BackupDao backupDao;

    @Autowired
    private PersonRepository personRepository;

    @Autowired
    private TagRepository tagRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @AfterEach
    void clean() {
        // Both tables are emptied directly through JDBC, so the next test or restore starts from
        // nothing no matter what the previous step left behind.
        jdbcTemplate.execute("delete from person");
        jdbcTemplate.execute("delete from tag");
    }

    @Test
    void backsUpTwoTablesAndRestoresThemWithEachPolicy(@TempDir Path dir) throws Exception {
        personRepository.saveAndFlush(List.of(Person.of("ivy", 21), Person.of("jack", 33)));
        Tag tag = new Tag();
        tag.setLabel("vip");
        tagRepository.saveAndFlush(tag);
        // The saved rows are read back with every column, generated ids included, so each restore
        // below can be compared against exactly what existed before the backup.
        List<Map<String, Object>> people = jdbcTemplate.queryForList("select * from person order by id");
        // listTable reports the table names in upper case, and the same upper-case names are
        // passed to backup below.
        assertThat(backupSupport.listTable()).contains("PERSON", "TAG");

        String file = dir.resolve("backup.json.gz").toString();
        backupSupport.backup(Arrays.asList("PERSON", "TAG"), new JsonExportCallback(file));

        // Every policy starts from emptied tables, so each one on its own must rebuild both rows
        // from the single backup file.
        for (RestorePolicy policy : RestorePolicy.values()) {
            clean();
            try (InputStream in = new FileInputStream(file)) {
                backupSupport.restore(in, new JsonLoaderCallback(backupDao, policy));
            }
            assertThat(jdbcTemplate.queryForList("select * from person order by id")).as(policy.name()).isEqualTo(people);
            assertThat(jdbcTemplate.queryForObject("select label from tag", String.class)).isEqualTo("vip");
        }
    }

    @Test
    void refusesAFileNamingAnUnknownTableOrColumn() {
        // The first line names a table that does not exist. The second names a real table but adds
        // a column containing a semicolon. Both must fail with a message that names the unknown
        // item.
        assertThatThrownBy(() -> restore("{\"table\":\"nothing\",\"columns\":[\"id\"],\"keys\":[]}"))
                .hasMessageContaining("Unknown table: nothing");
        assertThatThrownBy(() -> restore("{\"table\":\"tag\",\"columns\":[\"id\",\"label;drop\"],\"keys\":[\"id\"]}"))
                .hasMessageContaining("Unknown column: label;drop");
    }

    /**
     * Compresses one JSON line and restores it with the REPLACE policy. The gzip stream is closed
     * before its bytes are taken, so that the gzip trailer is written and the input is complete.
     */
    private void restore(String line) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(line.getBytes(StandardCharsets.UTF_8));
        }
        backupSupport.restore(new ByteArrayInputStream(bytes.toByteArray()), new JsonLoaderCallback(backupDao, RestorePolicy.REPLACE));
    }
}
