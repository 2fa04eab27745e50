/*
 * JPA entity mapped to table example_note: a Long id the persistence layer generates on save, and
 * a text column, with plain getters and setters.
 */
package models;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "example_note")
public class Note {
	@Id
	@GeneratedValue
	private Long id;
	private String text;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
