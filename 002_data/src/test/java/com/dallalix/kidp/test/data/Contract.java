/*
 * Test entity that the signature entity listener signs. The sign column holds the signature and is
 * widened to 4000 characters to fit it, while title and amount are the data the tests change.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.entity.CompositeEntity;
import com.dallalix.kidp.base.data.common.signature.SignatureEntityListener;
import com.dallalix.kidp.base.data.common.signature.SignatureField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@EntityListeners(SignatureEntityListener.class)
public class Contract extends CompositeEntity {
    private String title;
    private Integer amount;
    @Column(length = 4000)
    @SignatureField(isSignature = true)
    private String sign;
}
