/*
 * Nested repositories and services for the tests' entities, picked up by nested-repository
 * scanning. The base service already provides save, find, page and delete.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.repository.BaseJpaRepository;
import com.dallalix.kidp.base.data.common.service.impl.BaseServiceImpl;
import com.dallalix.kidp.base.data.common.signature.SignatureCheck;

import java.util.List;

import org.springframework.stereotype.Service;

public class Repositories {

    public interface TagRepository extends BaseJpaRepository<Tag> {
    }

    public interface ContractRepository extends BaseJpaRepository<Contract> {
    }

    @Service
    public static class PersonService extends BaseServiceImpl<Person> {
    }

    @Service
    public static class TagService extends BaseServiceImpl<Tag> {
    }

    @Service
    public static class ContractService extends BaseServiceImpl<Contract> {
        @SignatureCheck
        public List<Contract> all() {
            return dao.findAll();
        }

        @SignatureCheck
        public Contract one(Long id) {
            return dao.findOne(id);
        }
    }
}
