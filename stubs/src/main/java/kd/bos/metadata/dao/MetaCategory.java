// Stand-in for the platform's enum MetaCategory: which kind of design metadata is read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
