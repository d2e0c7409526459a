/*
 * A write-only pairing of an account and an article: it has setters but no getters, so nothing in
 * this class reads its two values back.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 文章阅读记录，用 FinalDb 存入本地库（按 accountNo 与 articleId 查询）。
 */
public class ArticleRead implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accountNo;
	private Long articleId;

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public void setArticleId(Long articleId) {
		this.articleId = articleId;
	}
}
