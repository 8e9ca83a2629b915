/*
 * Models a node in a topic tree built from JSON or from Team objects. It has an id, name, type,
 * parent and children. isTeam and isFilter classify a node by its type string and its children's
 * types. Equality and hashing use only id, and toString returns the name.
 */
package com.ixretro.api.models;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic implements Serializable {
	private static final long serialVersionUID = -9097430330190489003L;

	private static final String TEAM_TYPE = "team";
	private static final String LEAGUE_TYPE = "league";

	/** Indicate if this is an up item **/
	private boolean upItem = false;
	private String id;
	private String name;
	private String type;
	private Topic parent;
	private List<Topic> children;

	/** Number of games **/
	private int games;

	public Topic() {

	}

	/**
	 * A null item leaves every field unset. Otherwise the team's parent is converted by recursion.
	 * A team with no parent still gets a non-null parent Topic whose fields are all null.
	 */
	public Topic(Team item) {
		if (item != null) {
			this.id = item.getId();
			this.name = item.getName();
			this.parent = new Topic(item.getParent());
		}
	}

	/**
	 * item must be non-null. The given parent is used as is, and type, children and games stay
	 * unset.
	 */
	public Topic(Team item, Topic parent) {
		this.id = item.getId();
		this.name = item.getName();
		this.parent = parent;
	}

	/**
	 * Copies only id, name and parent. The parent object is shared, not duplicated, and type,
	 * children, games and upItem keep their defaults.
	 */
	public Topic(Topic topic) {
		this.id = topic.getId();
		this.name = topic.getName();
		this.parent = topic.getParent();
	}

	public Topic(String topicId, String topicName) {
		this.id = topicId;
		this.name = topicName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Topic> getChildren() {
		return children;
	}

	public void setChildren(List<Topic> children) {
		this.children = children;
	}

	public int getGames() {
		return games;
	}

	public void setGames(int games) {
		this.games = games;
	}

	public boolean isUpItem() {
		return upItem;
	}

	public void setUpItem(boolean upItem) {
		this.upItem = upItem;
	}

	public Topic getParent() {
		return parent;
	}

	public void setParent(Topic parent) {
		this.parent = parent;
	}

	public boolean isTeam() {
		return null != this.type && this.type.equals(TEAM_TYPE);
	}

	public boolean isFilter() {
		// True when the type is non-null and not "team", and no child has a non-null non-team
		// type. For example, "league" with all "team" children gives true, but with one "league"
		// child gives false.
		return null != this.type && !this.type.equals(TEAM_TYPE) && topicContainsNoSubFilter(this);
	}

	private boolean topicContainsNoSubFilter(final Topic topic) {
		boolean noSubFilter = true;

		// The search stops at the first child with a non-null type other than "team". Children
		// with a null type, and an empty or null list, leave the result true.
		if (null != topic.children && topic.children.size() > 0) {
			Iterator<Topic> iterator = topic.children.iterator();
			while (iterator.hasNext()) {
				final Topic t = iterator.next();
				if (null != t.type && !t.type.equals(TEAM_TYPE)) {
					noSubFilter = false;
					break;
				}
			}
		}

		return noSubFilter;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by id alone; a topic with a null id equals only itself.
		return this == o || (o instanceof Topic && id != null && id.equals(((Topic) o).getId()));
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// The result is id.hashCode() times 31, or 0 for a null id, which matches equals using id
		// alone.
		hash = (hash + ((id != null) ? id.hashCode() : 0)) * 31;
		return hash;
	}

	@Override
	public String toString() {
		// Returns the raw name, which is null for topics built without one.
		return this.name;
	}
}
