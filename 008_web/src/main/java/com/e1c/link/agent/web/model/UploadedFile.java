package com.e1c.link.agent.web.model;

import org.springframework.web.multipart.MultipartFile;

/**
 * A file uploaded from the browser in the multipart field "file".
 */
public class UploadedFile 
{
	private MultipartFile file;

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return file == null ? "UploadedFile [no file]" : "UploadedFile " + file.getOriginalFilename() + " (" + file.getSize() + " bytes)";
	}
}
