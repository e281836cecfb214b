/*
 * Identifies an entity by numeric id, by key, or by both. The one-argument constructors leave the
 * other field null. JAXB binds the public fields directly.
 */
package com.briledex.testmanager.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IdentityDTO {
    public Integer id;
    public String key;

    public IdentityDTO(Integer id, String key) {
        this.id = id;
        this.key = key;
    }

    public IdentityDTO(Integer id) {
        this(id, null);
    }

    public IdentityDTO(String key) {
        this(null, key);
    }
}
