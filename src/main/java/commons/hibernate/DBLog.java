/*
 * A log row that DBService's log overloads save in the same transaction as the change they log.
 * Callers list it among their session factory's annotated classes.
 */
package commons.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "db_log")
public class DBLog {
	private Long id;
	private String content;

	public DBLog() {
	}

	public DBLog(String content) {
		this.content = content;
	}

	@Id
	@GeneratedValue
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
