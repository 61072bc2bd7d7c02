/*
 * Spring Boot test of entity signatures. A contract is signed when saved and re-signed when
 * updated, and reads through @SignatureCheck come back checkable and frozen. A change made with
 * plain SQL behind JPA is detected, reported field by field, and published as one
 * SignatureCheckEvent, which an extra test configuration collects.
 */
package com.dallalix.kidp.test.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dallalix.kidp.base.data.common.signature.Checkable;
import com.dallalix.kidp.base.data.common.signature.SignatureCheckEvent;
import com.dallalix.kidp.base.data.common.signature.SignatureException;
import com.dallalix.kidp.base.data.common.signature.SignatureHandler;
import com.dallalix.kidp.test.data.Repositories.ContractRepository;
import com.dallalix.kidp.test.data.Repositories.ContractService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = {DataTestApplication.class, SignatureTest.Events.class})
class SignatureTest {

    @TestConfiguration
    static class Events {
        /**
         * Holds every event published in the shared test context, in order.
         */
        final List<SignatureCheckEvent> received = new ArrayList<>();

        @EventListener
        void on(SignatureCheckEvent event) {
            received.add(event);
        }
    }

    @Autowired
    private ContractRepository repository;

    @Autowired
    private ContractService service;

    @Autowired
    private SignatureHandler signatureHandler;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private Events events;

    @AfterEach
    void clean() {
        // The test is not transactional, so saved contracts stay in the table until they are
        // deleted here.
        repository.deleteAll();
    }

    @Test
    void signsOnSaveAndFindsWhatChangedBehindJpa() {
        Contract contract = new Contract();
        contract.setTitle("lease");
        contract.setAmount(100);
        repository.saveAndFlush(contract);
        Contract stored = repository.findOne(contract.getId());
        assertThat(stored.getSign()).isNotBlank();
        assertThat(signatureHandler.match(stored)).isTrue();

        stored.setAmount(200);
        // Saving a changed amount re-signs the row, so it still matches.
        repository.saveAndFlush(stored);
        assertThat(signatureHandler.match(repository.findOne(contract.getId()))).isTrue();

        List<Contract> checked = service.all();
        assertThat(checked.get(0)).isInstanceOf(Checkable.class);
        assertThat(((Checkable) checked.get(0)).isSignatureMatch()).isTrue();
        // Checked results are frozen, so a setter throws SignatureException, and no event is
        // published while signatures match.
        assertThatThrownBy(() -> checked.get(0).setTitle("other")).isInstanceOf(SignatureException.class);
        assertThat(events.received).isEmpty();

        // Plain SQL changes the title without the entity listener, so the stored sign no longer
        // matches the row.
        jdbcTemplate.update("update contract set title = 'forged' where id = ?", contract.getId());
        Contract forged = repository.findOne(contract.getId());
        assertThat(signatureHandler.match(forged)).isFalse();
        // Differences are keyed as "default.title", naming the changed field.
        assertThat(signatureHandler.diff(forged)).containsOnlyKeys("default.title");
        assertThat(((Checkable) service.all().get(0)).isSignatureMatch()).isFalse();
        // Only the failing check publishes an event, so exactly one has arrived.
        assertThat(events.received).hasSize(1);
        assertThat(events.received.get(0).getDifferentData().get(0)).containsOnlyKeys("default.title");
        assertThatThrownBy(() -> signatureHandler.frozen(forged)).isInstanceOf(SignatureException.class);

        assertThat(service.one(-1L)).isNull();
        // Even a Person, which has no signature field, gives a signed string containing "default".
        assertThat(signatureHandler.signObject(new Person())).contains("default");
    }
}
