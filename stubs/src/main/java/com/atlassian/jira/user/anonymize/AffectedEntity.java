// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user.anonymize;

/** One kind of data a user change touches, as a handler reports it before the change runs. */
public final class AffectedEntity {

    private final AffectedEntityType type;
    private final String descriptionKey;
    private final Long numberOfOccurrences;
    private final AffectedEntityLink link;

    private AffectedEntity(Builder builder) {
        this.type = builder.type;
        this.descriptionKey = builder.descriptionKey;
        this.numberOfOccurrences = builder.numberOfOccurrences;
        this.link = builder.link;
    }

    public static Builder newBuilder(AffectedEntityType type) {
        return new Builder(type);
    }

    public AffectedEntityType getType() {
        return type;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public Long getNumberOfOccurrences() {
        return numberOfOccurrences;
    }

    public AffectedEntityLink getLink() {
        return link;
    }

    /** Builds an {@link AffectedEntity}; the type and description key are required. */
    public static final class Builder {

        private final AffectedEntityType type;
        private String descriptionKey;
        private Long numberOfOccurrences;
        private AffectedEntityLink link;

        private Builder(AffectedEntityType type) {
            this.type = type;
        }

        public Builder descriptionKey(String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder numberOfOccurrences(Long numberOfOccurrences) {
            this.numberOfOccurrences = numberOfOccurrences;
            return this;
        }

        public Builder link(AffectedEntityLink link) {
            this.link = link;
            return this;
        }

        public AffectedEntity build() {
            if (type == null || descriptionKey == null) {
                throw new IllegalStateException("type and descriptionKey are required");
            }
            return new AffectedEntity(this);
        }
    }
}
