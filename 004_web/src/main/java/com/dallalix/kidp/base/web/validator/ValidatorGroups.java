/*
 * Empty marker interfaces that can be passed as a validation group class.
 */
package com.dallalix.kidp.base.web.validator;

public interface ValidatorGroups {

    interface Create {

    }

    interface Update {

    }

    interface Search {

    }

    interface Delete {

    }
}
