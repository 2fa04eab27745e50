/*
 * Maps each row of table gg_person to an object with a generated Long id, a name and an age. The
 * two-argument constructor leaves id null, for the persistence provider to fill in on save.
 */
package tallara.bottom.store.rdb.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/** A test entity, mapped through ggrdb.<ds>.entity.packages; also the bean rows are copied into. */
@Entity
@Table(name = "gg_person")
public class Person {
	@Id
	@GeneratedValue
	private Long id;
	private String name;
	private Integer age;

	/**
	 * JPA builds instances through this no-argument constructor.
	 */
	public Person() {
	}

	public Person(String name, Integer age) {
		this.name = name;
		this.age = age;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
