package com.e1c.link.agent.web.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages about a connection string before it is published, returned as JSON.
 */
public class PublicationOption 
{
	/**
	 * One message: its text and its status (warning, info or danger).
	 */
	public class OptionMessage 
	{
		private String text;
		private String status;

		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}

	private final List<OptionMessage> messages = new ArrayList<OptionMessage>();

	public List<OptionMessage> getMessages() {
		return messages;
	}

	public void addMessage(OptionMessage message) {
		messages.add(message);
	}
}
