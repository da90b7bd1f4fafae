package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's training, exams and surveys: the lists (expired when the
 * deadline is before today), the contents, the marked exam answers and the survey feedback, each
 * kept per customer, with points granted once per training, exam and survey.
 */
public class LearningApi {

	static final int SCORE_TRAINING = 1;
	static final int SCORE_EXAM = 2;
	static final int SCORE_SURVEY = 3;

	public static void register(StandInServer server) {
		server.on("data/getTrainingList", LearningApi::getTrainingList);
		server.on("data/getTrainingContent", LearningApi::getTrainingContent);
		server.on("data/getExamList", LearningApi::getExamList);
		server.on("data/getExamContent", LearningApi::getExamContent);
		server.on("data/submitAnswer", LearningApi::submitAnswer);
		server.on("data/getCustomerExamList", LearningApi::getCustomerExamList);
		server.on("data/getSurveyList", LearningApi::getSurveyList);
		server.on("data/getFeedbackList", LearningApi::getFeedbackList);
		server.on("data/getSurveyContent", LearningApi::getSurveyContent);
		server.on("data/getFeedbackContent", LearningApi::getFeedbackContent);
		server.on("data/submitFeedback", LearningApi::submitFeedback);
	}

	/** expired_status 0/1, training_category_id → TrainBean rows; unread until the customer opened it */
	static Reply getTrainingList(Request request) throws Exception {
		Store store = request.store();
		JSONArray read = store.object("training_reads").optJSONArray(request.account().optString("customer_id"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : rows(store.array("trainings"))) {
			if (expired(t, "training_date_deadline") == request.param("expired_status", "0").equals("1")
					&& t.optString("training_category_id").equals(request.param("training_category_id", ""))) {
				JSONObject row = new JSONObject();
				row.put("training_id", t.optString("training_id"));
				row.put("training_title", t.optString("training_title"));
				row.put("training_image", store.url(t.optString("training_image")));
				row.put("training_score", t.optString("training_score"));
				row.put("training_date_deadline", t.optString("training_date_deadline"));
				row.put("unread", contains(read, t.optString("training_id")) ? 0 : 1);
				rows.add(row);
			}
		}
		return Reply.page(request, rows);
	}

	/** training_id → addon.training (images of the content as full URLs), and the points on the first opening */
	static Reply getTrainingContent(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject t = store.find("trainings", "training_id", request.param("training_id", ""));
		if (t == null) {
			return Reply.fail("培训不存在");
		}
		JSONObject training = new JSONObject();
		training.put("training_title", t.optString("training_title"));
		training.put("training_date_deadline", t.optString("training_date_deadline"));
		training.put("training_content", t.optString("training_content").replace("src=\"files/", "src=\"" + store.url("files/")));
		training.put("training_author", t.optString("training_author"));
		training.put("exam_id", t.optInt("exam_id", 0));
		training.put("training_image", store.url(t.optString("training_image")));
		training.put("share_url", store.url("training/" + t.optString("training_id")));
		JSONObject addon = new JSONObject();
		addon.put("training", training);
		JSONObject reads = store.object("training_reads");
		String customerId = account.optString("customer_id");
		if (reads.optJSONArray(customerId) == null) {
			reads.put(customerId, new JSONArray());
		}
		if (!contains(reads.getJSONArray(customerId), t.optString("training_id"))) {
			reads.getJSONArray(customerId).put(t.optString("training_id"));
			if (t.optInt("training_score", 0) > 0) {
				addon.put("score", store.grantScore(account, SCORE_TRAINING, t.optInt("training_score"),
						"培训：" + t.optString("training_title")));
			}
		}
		return Reply.ok(addon);
	}

	/** expired_status 0/1 → ExamBean rows; unread until the customer has answered it */
	static Reply getExamList(Request request) throws Exception {
		Store store = request.store();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : rows(store.array("exams"))) {
			if (expired(e, "exam_date_deadline") == request.param("expired_status", "0").equals("1")) {
				JSONObject row = new JSONObject();
				row.put("exam_id", e.optString("exam_id"));
				row.put("exam_title", e.optString("exam_title"));
				row.put("exam_score", e.optString("exam_score"));
				row.put("exam_date_deadline", e.optString("exam_date_deadline"));
				row.put("unread", answers(request, e.optString("exam_id")).isEmpty() ? 1 : 0);
				rows.add(row);
			}
		}
		return Reply.page(request, rows);
	}

	/** exam_id → addon.exam {exam_title, exam_limit, question_list} and current_time, the start of the try */
	static Reply getExamContent(Request request) throws Exception {
		JSONObject e = request.store().find("exams", "exam_id", request.param("exam_id", ""));
		if (e == null) {
			return Reply.fail("考试不存在");
		}
		JSONObject exam = new JSONObject();
		exam.put("exam_title", e.optString("exam_title"));
		exam.put("exam_limit", e.optInt("exam_limit"));
		exam.put("question_list", e.getJSONArray("question_list"));
		JSONObject addon = new JSONObject();
		addon.put("current_time", Store.now());
		addon.put("exam", exam);
		return Reply.ok(addon);
	}

	/**
	 * exam_id, answer_time_begin, answer_duration, answer[i] (option ids) → addon.answer_point: the
	 * share in percent of choice questions whose chosen options are exactly the correct ones; the
	 * exam's points on the customer's first try.
	 */
	static Reply submitAnswer(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject e = store.find("exams", "exam_id", request.param("exam_id", ""));
		if (e == null) {
			return Reply.fail("考试不存在");
		}
		List<String> chosen = request.list("answer");
		int marked = 0;
		int right = 0;
		for (JSONObject q : rows(e.getJSONArray("question_list"))) {
			boolean graded = false;
			boolean ok = true;
			for (JSONObject o : rows(q.getJSONArray("option_list"))) {
				boolean correct = o.optBoolean("option_flg_correct", false);
				graded |= correct;
				ok &= correct == chosen.contains(o.optString("option_id"));
			}
			if (graded) {
				marked++;
				right += ok ? 1 : 0;
			}
		}
		String point = String.valueOf(marked == 0 ? 0 : Math.round(right * 100.0 / marked));
		JSONObject addon = new JSONObject();
		addon.put("answer_point", point);
		int gain = 0;
		if (answers(request, e.optString("exam_id")).isEmpty() && e.optInt("exam_score", 0) > 0) {
			gain = e.optInt("exam_score");
			addon.put("score", store.grantScore(account, SCORE_EXAM, gain, "考试：" + e.optString("exam_title")));
		}
		JSONObject answer = new JSONObject();
		answer.put("answer_id", store.nextId("exam_answers", "answer_id"));
		answer.put("exam_id", e.optString("exam_id"));
		answer.put("customer_id", account.optString("customer_id"));
		answer.put("answer_score", String.valueOf(gain));
		answer.put("answer_point", point);
		answer.put("answer_time_begin", request.param("answer_time_begin", Store.now()));
		answer.put("answer_duration", request.param("answer_duration", ""));
		store.array("exam_answers").put(answer);
		return Reply.ok(addon);
	}

	/** The customer's tries grouped by exam: ExamHistoryBean rows with the average mark and the points won */
	static Reply getCustomerExamList(Request request) throws Exception {
		Store store = request.store();
		Map<String, JSONObject> byExam = new LinkedHashMap<String, JSONObject>();
		for (JSONObject a : rows(store.array("exam_answers"))) {
			if (!a.optString("customer_id").equals(request.account().optString("customer_id"))) {
				continue;
			}
			JSONObject row = byExam.get(a.optString("exam_id"));
			if (row == null) {
				JSONObject e = store.find("exams", "exam_id", a.optString("exam_id"));
				row = new JSONObject();
				row.put("exam_id", a.optString("exam_id"));
				row.put("exam_title", e == null ? "" : e.optString("exam_title"));
				row.put("answer_list", new JSONArray());
				byExam.put(a.optString("exam_id"), row);
			}
			JSONObject answer = new JSONObject();
			for (String key : new String[] { "answer_id", "exam_id", "answer_score", "answer_point", "answer_time_begin" }) {
				answer.put(key, a.optString(key));
			}
			row.getJSONArray("answer_list").put(answer);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : byExam.values()) {
			JSONArray list = row.getJSONArray("answer_list");
			int points = 0;
			int scores = 0;
			for (JSONObject a : rows(list)) {
				points += a.optInt("answer_point", 0);
				scores += a.optInt("answer_score", 0);
			}
			JSONObject out = new JSONObject();
			out.put("exam_id", row.getString("exam_id"));
			out.put("exam_title", row.getString("exam_title"));
			out.put("point_avg", String.valueOf(Math.round(points * 1.0 / list.length())));
			out.put("score_total", String.valueOf(scores));
			out.put("answer_list", list);
			rows.add(out);
		}
		return Reply.page(request, rows);
	}

	/** The surveys the customer has not answered yet, feedback_id 0 */
	static Reply getSurveyList(Request request) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : rows(request.store().array("surveys"))) {
			if (feedback(request, s.optString("survey_id")) == null) {
				rows.add(surveyRow(s, 0));
			}
		}
		return Reply.page(request, rows);
	}

	/** The customer's answered surveys, with their feedback_id */
	static Reply getFeedbackList(Request request) throws Exception {
		Store store = request.store();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : rows(store.array("feedbacks"))) {
			JSONObject s = store.find("surveys", "survey_id", f.optString("survey_id"));
			if (s != null && f.optString("customer_id").equals(request.account().optString("customer_id"))) {
				rows.add(surveyRow(s, f.optInt("feedback_id")));
			}
		}
		return Reply.page(request, rows);
	}

	/** survey_id → addon.survey {survey_title, question_list} */
	static Reply getSurveyContent(Request request) throws Exception {
		JSONObject s = request.store().find("surveys", "survey_id", request.param("survey_id", ""));
		if (s == null) {
			return Reply.fail("调研不存在");
		}
		JSONObject survey = new JSONObject();
		survey.put("survey_title", s.optString("survey_title"));
		survey.put("question_list", s.getJSONArray("question_list"));
		JSONObject addon = new JSONObject();
		addon.put("survey", survey);
		return Reply.ok(addon);
	}

	/**
	 * feedback_id (the customer's own) → addon.survey with the answers on the options (selected,
	 * value; photos as URLs) and each option's share of all the survey's feedback as percent 0-1.
	 */
	static Reply getFeedbackContent(Request request) throws Exception {
		Store store = request.store();
		JSONObject f = store.find("feedbacks", "feedback_id", request.param("feedback_id", ""));
		if (f == null || !f.optString("customer_id").equals(request.account().optString("customer_id"))) {
			return Reply.fail("调研记录不存在");
		}
		JSONObject s = store.find("surveys", "survey_id", f.optString("survey_id"));
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject other : rows(store.array("feedbacks"))) {
			if (other.optString("survey_id").equals(s.optString("survey_id"))) {
				all.add(other.getJSONObject("answers"));
			}
		}
		JSONObject mine = f.getJSONObject("answers");
		JSONArray questions = new JSONArray(s.getJSONArray("question_list").toString());
		for (JSONObject q : rows(questions)) {
			boolean choice = q.optString("question_type").equals("1") || q.optString("question_type").equals("2");
			boolean photo = q.optString("question_type").equals("4");
			for (JSONObject o : rows(q.getJSONArray("option_list"))) {
				String id = o.optString("option_id");
				String value = mine.optString(id, "");
				int count = 0;
				for (JSONObject answers : all) {
					count += answers.has(id) ? 1 : 0;
				}
				o.put("selected", choice && mine.has(id) ? 1 : 0);
				o.put("value", photo ? store.url(value) : choice && value.equals("1") ? "" : value);
				o.put("percent", count * 1.0 / all.size());
			}
		}
		JSONObject survey = new JSONObject();
		survey.put("survey_title", s.optString("survey_title"));
		survey.put("question_list", questions);
		JSONObject addon = new JSONObject();
		addon.put("survey", survey);
		return Reply.ok(addon);
	}

	/**
	 * survey_id, feedback_time_begin, feedback[option_id] (text), image[option_id] (file) → kept as
	 * the customer's feedback; the survey's points. A survey is answered once.
	 */
	static Reply submitFeedback(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject s = store.find("surveys", "survey_id", request.param("survey_id", ""));
		if (s == null) {
			return Reply.fail("调研不存在");
		}
		if (feedback(request, s.optString("survey_id")) != null) {
			return Reply.fail("您已提交过该调研");
		}
		Map<String, String> texts = request.map("feedback");
		JSONObject answers = new JSONObject();
		for (JSONObject q : rows(s.getJSONArray("question_list"))) {
			for (JSONObject o : rows(q.getJSONArray("option_list"))) {
				String id = o.optString("option_id");
				Request.Upload image = request.file("image[" + id + "]");
				if (image != null) {
					answers.put(id, store.putFile("feedback", image));
				} else if (texts.containsKey(id)) {
					answers.put(id, texts.get(id));
				}
			}
		}
		JSONObject f = new JSONObject();
		f.put("feedback_id", store.nextId("feedbacks", "feedback_id"));
		f.put("survey_id", s.optString("survey_id"));
		f.put("customer_id", account.optString("customer_id"));
		f.put("feedback_time_begin", request.param("feedback_time_begin", Store.now()));
		f.put("feedback_time_create", Store.now());
		f.put("answers", answers);
		store.array("feedbacks").put(f);
		JSONObject addon = new JSONObject();
		if (s.optInt("survey_score", 0) > 0) {
			addon.put("score", store.grantScore(account, SCORE_SURVEY, s.optInt("survey_score"),
					"调研：" + s.optString("survey_title")));
		}
		return Reply.ok(addon);
	}

	private static JSONObject surveyRow(JSONObject s, int feedbackId) throws Exception {
		JSONObject row = new JSONObject();
		row.put("survey_id", s.optString("survey_id"));
		row.put("survey_title", s.optString("survey_title"));
		row.put("survey_score", s.optString("survey_score"));
		row.put("feedback_id", feedbackId);
		return row;
	}

	/** The customer's feedback on the survey, or null */
	private static JSONObject feedback(Request request, String surveyId) throws Exception {
		for (JSONObject f : rows(request.store().array("feedbacks"))) {
			if (f.optString("survey_id").equals(surveyId)
					&& f.optString("customer_id").equals(request.account().optString("customer_id"))) {
				return f;
			}
		}
		return null;
	}

	/** The customer's tries of the exam */
	private static List<JSONObject> answers(Request request, String examId) throws Exception {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (JSONObject a : rows(request.store().array("exam_answers"))) {
			if (a.optString("exam_id").equals(examId)
					&& a.optString("customer_id").equals(request.account().optString("customer_id"))) {
				ret.add(a);
			}
		}
		return ret;
	}

	/** Deadline (yyyy-MM-dd...) before today */
	private static boolean expired(JSONObject row, String key) {
		String deadline = row.optString(key);
		return deadline.length() >= 10 && deadline.substring(0, 10).compareTo(Store.today()) < 0;
	}

	private static boolean contains(JSONArray arr, String value) {
		for (int i = 0; arr != null && i < arr.length(); i++) {
			if (arr.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> rows(JSONArray arr) throws Exception {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++) {
			ret.add(arr.getJSONObject(i));
		}
		return ret;
	}
}
